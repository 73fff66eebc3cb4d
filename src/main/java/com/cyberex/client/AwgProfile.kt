/*
 * Keeps one encrypted AWG configuration and a selected flag in private shared preferences. save
 * normalizes a link or raw text through AwgAccessLink, validates the result with parse, then
 * stores it encrypted; saved decrypts it back.
 */
package com.cyberex.client

import android.content.Context
import android.content.SharedPreferences
import java.io.ByteArrayInputStream
import java.nio.charset.StandardCharsets
import org.amnezia.awg.config.Config

object AwgProfile {
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("legacy_awg", Context.MODE_PRIVATE)

    fun selected(context: Context): Boolean = prefs(context).getBoolean("selected", false)

    fun select(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean("selected", value).apply()
    }

    fun saved(context: Context): String? =
        SecureStringStore(context).decrypt(prefs(context).getString("config", null))

    fun clear(context: Context) {
        // commit writes synchronously, unlike the apply calls elsewhere, so the removal is
        // persisted when this returns.
        prefs(context).edit().remove("config").commit()
    }

    fun parse(text: String): Config {
        require(text.length <= 128 * 1024) { "Конфигурация слишком большая" }
        // Rejects any line whose key is a hook-script directive, case-insensitively and with
        // leading whitespace allowed, before the library parser runs.
        require(!Regex("(?im)^\\s*(PreUp|PostUp|PreDown|PostDown)\\s*=").containsMatchIn(text)) {
            "Скрипты в конфигурации не поддерживаются"
        }
        val value = Config.parse(ByteArrayInputStream(text.toByteArray(StandardCharsets.UTF_8)))
        // An empty peer list fails, as does any peer lacking an endpoint or at least one allowed
        // IP.
        require(value.peers.isNotEmpty() && value.peers.all {
            it.endpoint.isPresent && it.allowedIps.isNotEmpty()
        }) { "Нужен сервер и маршруты Peer" }
        return value
    }

    fun save(context: Context, text: String) {
        val normalized = AwgAccessLink.configuration(text)
        parse(normalized)
        prefs(context).edit()
            .putString("config", SecureStringStore(context).encrypt(normalized))
            .apply()
    }
}
