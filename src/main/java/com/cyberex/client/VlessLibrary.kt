package com.cyberex.client

import android.content.Context
import java.net.URI
import java.util.Base64
import javax.net.ssl.HttpsURLConnection

/** The saved VLESS servers (share links) and the HTTPS subscription they came from. */
object VlessLibrary {
    fun profiles(c: Context): List<String> =
        VlessProfile.prefs(c).getString("profiles", null)?.lines()?.filter { it.isNotBlank() }.orEmpty()

    /** Stores the list; a selection that is no longer listed moves to the first server, or is cleared. */
    fun save(c: Context, profiles: List<String>) {
        VlessProfile.prefs(c).edit().putString("profiles", profiles.joinToString("\n")).apply()
        if (VlessProfile.saved(c) !in profiles) {
            profiles.firstOrNull()?.let { VlessProfile.save(c, it) } ?: VlessProfile.prefs(c).edit().remove("server").apply()
        }
    }

    fun subscription(c: Context): String? = VlessProfile.prefs(c).getString("subscription", null)

    fun title(link: String): String = runCatching { URI(link.trim()) }.getOrNull()
        ?.let { uri -> uri.fragment?.takeIf { it.isNotBlank() } ?: "${uri.host}:${uri.port}" } ?: link

    /**
     * A `vless://` link is added to the list; an HTTPS subscription (links one per line, plain or
     * base64) replaces it. Returns the number of servers added.
     */
    fun importProfiles(c: Context, value: String): Int {
        val text = value.trim()
        if (text.startsWith("vless://", true)) {
            VlessProfile.config(text)
            val current = profiles(c)
            if (text in current) return 0
            save(c, current + text)
            return 1
        }
        require(URI(text).scheme == "https") { "Нужна ссылка vless:// или HTTPS-подписка" }
        val connection = serverUrl(text).openConnection() as HttpsURLConnection
        val body = try {
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            check(connection.responseCode == 200) { "Подписка недоступна: HTTP ${connection.responseCode}" }
            connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        } finally {
            connection.disconnect()
        }
        val lines = if ("://" in body) body else body.filterNot(Char::isWhitespace).replace('-', '+').replace('_', '/')
            .let { String(Base64.getDecoder().decode(it.padEnd((it.length + 3) / 4 * 4, '='))) }
        val links = lines.lineSequence().map(String::trim)
            .filter { it.startsWith("vless://", true) && runCatching { VlessProfile.config(it) }.isSuccess }.distinct().toList()
        check(links.isNotEmpty()) { "В подписке нет серверов VLESS" }
        VlessProfile.prefs(c).edit().putString("subscription", text).apply()
        save(c, links)
        return links.size
    }
}
