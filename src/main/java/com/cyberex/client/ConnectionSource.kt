/*
 * Picks the peer, password and VK hashes to connect with, either from a parsed link or from stored
 * settings. It returns null when the needed values are missing or unreadable. Every hash list is
 * filtered through the stored validation results before use.
 */
package com.cyberex.client

import com.cyberex.client.ui.utils.CyberexLink
import com.cyberex.client.ui.utils.parseCyberexLink
import com.cyberex.client.ui.utils.peerAddress
import kotlinx.coroutines.flow.first

data class ConnectionSource(
	val peer: String,
	val password: String,
	val hashes: String,
	val hashesFromLink: Boolean,
)

internal suspend fun resolveConnectionSource(store: SettingsStore): ConnectionSource? {
    val hashResults = VkHashValidationCodec.decode(store.vkHashCheckResults.first())
    if (store.cyberexLinkMode.first()) {
        // A link that fails to parse yields null; the code does not fall back to the stored peer.
        val link = parseCyberexLink(store.cyberexLink.first()) ?: return null
        val linkHashes = linkVkHashes(hashResults, link)
        // Link hashes win; if none pass validation, the stored hashes are used and hashesFromLink
        // is false.
        return ConnectionSource(
            link.peerAddress(),
            link.password,
            linkHashes.ifEmpty { activeVkHashes(hashResults, store.vkHashes.first()) },
            linkHashes.isNotEmpty(),
        )
    }
    val peer = store.peer.first()
    val passwordSecret = store.connectionPasswordState.first()
    val password = passwordSecret.value
    if (passwordSecret.state == StoredSecretState.Unreadable) return null
    if (peer.isBlank() || password.isBlank()) return null
    /**
     * Without manual ports, "host" becomes "host:46000"; a peer that already contains a colon is
     * kept unchanged.
     */
    val serverPeerPort = if (store.manualPortsEnabled.first()) store.serverPeerPort.first().toInt() else 46_000
    return ConnectionSource(
        if (peer.contains(':')) peer else "$peer:$serverPeerPort",
        password,
        activeVkHashes(hashResults, store.vkHashes.first()),
        false,
    )
}

private fun linkVkHashes(results: Map<String, VkHashValidationStatus>, link: CyberexLink): String =
    activeVkHashes(results, link.hashes.joinToString(","))

/**
 * Splits on commas and whitespace, so "a, b\nc" becomes a, b, c before filtering.
 */
private fun activeVkHashes(results: Map<String, VkHashValidationStatus>, raw: String): String =
    VkHashValidationCodec.active(raw.split(Regex("[,\\s\\n]+")), results).joinToString(",")
