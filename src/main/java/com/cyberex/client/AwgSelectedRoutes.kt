/*
 * Rewrites a tunnel config so its one peer routes only a bundled IPv4 list plus the config's DNS
 * servers. It rejects configs without exactly one [Peer] header, removes every AllowedIPs line,
 * and adds one combined line under that header.
 */
package com.cyberex.client

import android.content.Context
import java.io.IOException
import java.io.InputStreamReader
import kotlin.text.Charsets

object AwgSelectedRoutes {
    @Throws(IOException::class)
    fun apply(c: Context, raw: String): String {
        val peers = Regex("""(?im)^\s*\[Peer]\s*$""").findAll(raw).count()
        require(peers == 1) { "IP-маршруты поддерживают один сервер" }
        val allowedIps = InputStreamReader(
            c.assets.open("awg-selected-ipv4.txt"),
            Charsets.UTF_8
        ).buffered().use { it.readLines().filter(String::isNotBlank).toMutableSet() }
        val dnsIps = Regex("""(?im)^\s*DNS\s*=\s*(.+)$""").findAll(raw)
            .flatMap { it.groupValues[1].split(',').map(String::trim) }
            .filter { it.matches(Regex("""[0-9]+(\.[0-9]+){3}""")) }
            .map { "$it/32" }
        val allow = allowedIps.apply { addAll(dnsIps) }
        require(allow.isNotEmpty())
        val withoutAllowedIps = raw.replace(Regex("""(?im)^\s*AllowedIPs\s*=.*$"""), "")
        return withoutAllowedIps.replace(
            Regex("""(?im)^\s*\[Peer]\s*$"""),
            "[Peer]\nAllowedIPs = ${allow.joinToString(", ")}"
        )
    }
}
