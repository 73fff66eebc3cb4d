package com.cyberex.client

import android.content.Intent
import org.json.JSONArray
import org.json.JSONObject

/**
 * What one tunnel start needs, read from the TunnelService START intent (ConnectionMode.vkIntent).
 * [sessionId] and [generation] are filled per start by TunnelManager.withNewSession.
 */
internal data class TunnelParams(
    val peer: String,
    val vkHashes: String,
    val vkHashesFromLink: Boolean,
    val secondaryVkHash: String,
    val workersPerHash: Int,
    val port: Int,
    val sni: String,
    val connectionPassword: String,
    val protocol: String,
    val vkAuthMode: String,
    val captchaMode: String,
    val captchaSolveMethod: String,
    val fingerprint: String,
    val clientIds: String,
    val obfsMode: String,
    val turnTransport: String,
    val sessionId: String = "",
    val generation: Long = 0L,
) {
    /** The first stdin line of the tunnel client: these parameters plus the resolved hashes. */
    fun configLine(resolved: ResolvedVkHashes): String = JSONObject()
        .put("peer", peer)
        .put("password", connectionPassword)
        .put("vk_hashes", JSONArray(resolved.value.split(',').filter { it.isNotBlank() }))
        .put("hash_mode", resolved.mode)
        .put("access_token", resolved.accessToken)
        .put("redistribute_workers", resolved.allowWorkerRedistribution)
        .put("secondary_vk_hash", secondaryVkHash)
        .put("workers_per_hash", workersPerHash)
        .put("port", port)
        .put("sni", sni)
        .put("protocol", protocol)
        .put("vk_auth_mode", vkAuthMode)
        .put("captcha_mode", captchaMode)
        .put("captcha_solve_method", captchaSolveMethod)
        .put("fingerprint", fingerprint)
        .put("client_ids", clientIds)
        .put("obfs_mode", obfsMode)
        .put("turn_transport", turnTransport)
        .put("session_id", sessionId)
        .put("generation", generation)
        .put("tun_socket", TUN_SOCKET_NAME)
        .toString()

    companion object {
        /** Null when the intent names no server or no password. */
        fun from(intent: Intent): TunnelParams? {
            fun text(name: String) = intent.getStringExtra(name).orEmpty()
            if (text("peer").isBlank() || text("connection_password").isBlank()) return null
            return TunnelParams(
                peer = text("peer"),
                vkHashes = text("vk_hashes"),
                vkHashesFromLink = intent.getBooleanExtra("vk_hashes_from_link", false),
                secondaryVkHash = text("secondary_vk_hash"),
                workersPerHash = intent.getIntExtra("workers_per_hash", 18),
                port = intent.getIntExtra("port", 0),
                sni = text("sni"),
                connectionPassword = text("connection_password"),
                protocol = text("protocol"),
                vkAuthMode = text("vk_auth_mode"),
                captchaMode = text("captcha_mode"),
                captchaSolveMethod = text("captcha_solve_method"),
                fingerprint = text("fingerprint"),
                clientIds = text("client_ids"),
                obfsMode = text("obfs_mode"),
                turnTransport = text("turn_transport"),
            )
        }
    }
}

/** The next connection generation: strictly above the stored one and never behind the clock. */
internal fun reserveTunnelGenerationId(nowSeconds: Long, proposed: Long, stored: Long): Long =
    maxOf(nowSeconds, proposed, stored + 1)
