/*
 * Stores a guest VK room setting in the "guest_vk" preferences. save validates a call link with
 * parse and keeps only the room id, passed through SecureStringStore; hash reads it back the same
 * way. The enabled flag lives in both preferences and a StateFlow: setEnabled writes both, and
 * refresh copies the stored value into the flow.
 */
package com.cyberex.client

import android.content.Context
import android.content.SharedPreferences
import java.net.URI
import java.net.URISyntaxException
import kotlinx.coroutines.flow.MutableStateFlow

object GuestVkProfile {
    val enabled = MutableStateFlow(false)
    private fun prefs(c: Context) = c.getSharedPreferences("guest_vk",0)
    fun refresh(c: Context) { enabled.value = prefs(c).getBoolean("enabled", false) }
    fun isEnabled(c: Context) = prefs(c).getBoolean("enabled", false)
    fun hash(c: Context): String? = SecureStringStore(c).decrypt(prefs(c).getString("room", null))
    // Extracts the room id from an HTTPS VK call link.
    @Throws(URISyntaxException::class)
    fun parse(input: String): String {
        val uri = URI(input.trim())
        require(uri.scheme == "https" && uri.host in listOf("vk.ru","vk.com","m.vk.ru","m.vk.com") &&
            uri.port == -1 && uri.userInfo == null && uri.rawQuery == null && uri.rawFragment == null) { "Нужна HTTPS-ссылка комнаты VK" }
        return Regex("/call/join/([A-Za-z0-9_-]{8,256})/?").matchEntire(uri.path)?.groupValues?.get(1)
            ?: error("Нужна ссылка вида vk.ru/call/join/…")
    }
    @Throws(URISyntaxException::class)
    fun save(c: Context, input: String) { prefs(c).edit().putString("room", SecureStringStore(c).encrypt(parse(input))).apply() }
    /**
     * Enabling throws IllegalArgumentException until a room id is saved, but disabling always
     * passes.
     */
    fun setEnabled(c: Context, value: Boolean) { if (value) require(!hash(c).isNullOrBlank()) { "Сначала сохраните ссылку комнаты" }
        prefs(c).edit().putBoolean("enabled", value).apply(); enabled.value = value }
}
