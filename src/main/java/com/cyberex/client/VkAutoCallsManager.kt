package com.cyberex.client

import kotlinx.coroutines.flow.first

/**
 * Resolves which VK calls a tunnel start uses: the given hashes ("manual"), or with a VK account
 * ("auto" hash mode) calls the client creates with the account token. Its log lines are held
 * until the tunnel log takes them at start.
 */
object VkAutoCallsManager {
    private val pending = mutableListOf<LogEntry>()

    private fun log(key: String, message: String, isError: Boolean) {
        synchronized(pending) { pending += LogEntry(key, message, isError = isError) }
    }

    fun replayPendingLogs() {
        val batch = synchronized(pending) { pending.toList().also { pending.clear() } }
        batch.forEach { TunnelManager.updateLog(it.key, it.message, 40, it.isError) }
    }

    /** Null, with a logged reason, when the start has nothing to connect with. */
    internal suspend fun resolve(settings: SettingsStore, params: TunnelParams, hashes: List<String>): ResolvedVkHashes? {
        // A guest ("vkcalls") joins the given calls only.
        val mode = if (params.vkAuthMode == "vkcalls") "manual" else settings.vkHashMode.first() ?: "manual"
        if (mode != "auto") {
            if (hashes.isEmpty()) log("hash_error", "[ERR] Нет VK-хешей для подключения", true)
            return if (hashes.isEmpty()) null else ResolvedVkHashes(hashes.joinToString(","), hashes.size > 1)
        }
        val token = settings.vkAccessToken.first()
        // "auto_js" signs in by itself; "legacy" needs the stored token.
        if (token.isBlank() && params.vkAuthMode != "auto_js") {
            log("vk_token_error", "[VK] Для автоматических звонков нужен токен VK", true)
            return null
        }
        log("vk_auto_calls", "[VK] Автоматические звонки · готовых хешей: ${hashes.size}", false)
        return ResolvedVkHashes(hashes.joinToString(","), true, "auto", token)
    }
}
