package com.cyberex.client.ui.utils

import com.cyberex.client.MobileConfiguration
import java.net.URI
import java.net.URLDecoder

/**
 * A personal access link: cyberex://connect?v=2&host=…&peer=<port>&password=…&hashes=a+b, with an
 * optional config=… carrying the mobile configuration (see MobileConfiguration).
 */
data class CyberexLink(
    val host: String,
    val peer: Int,
    val password: String,
    val hashes: List<String>,
    val mobileConfig: String?,
)

fun CyberexLink.peerAddress(): String = "$host:$peer"

/** Null for anything that is not a connect link with a host, a password and a valid peer port. */
fun parseCyberexLink(text: String): CyberexLink? = runCatching {
    val uri = URI(text.trim())
    if (!uri.scheme.equals("cyberex", true) || uri.host != "connect") return null
    val params = uri.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { it.substringBefore('=') to it.substringAfter('=', "") }
    fun decode(value: String) = URLDecoder.decode(value, "UTF-8")
    val host = decode(params["host"].orEmpty()).trim()
    val password = decode(params["password"].orEmpty())
    // Without a peer parameter the server's default DTLS port applies.
    val peer = params["peer"]?.let { it.toIntOrNull() ?: return null } ?: 46_000
    if (host.isEmpty() || password.isEmpty() || peer !in 1..65_535) return null
    val config = params["config"]?.let(::decode)?.ifBlank { null }
    // Hashes are joined by a literal '+', each one URL-encoded on its own; a link without them takes its config's.
    val hashes = params["hashes"].orEmpty().split('+').map { decode(it).trim() }.filter { it.isNotEmpty() }
        .ifEmpty { config?.let { runCatching { MobileConfiguration.decode(it).hashes }.getOrNull() }.orEmpty() }
    CyberexLink(host, peer, password, hashes, config)
}.getOrNull()
