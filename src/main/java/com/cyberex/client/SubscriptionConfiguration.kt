/*
 * Imports a subscription issued by an administrator. A link is checked and normalised by endpoint,
 * and its JSON is downloaded over HTTPS and checked by validate. The result is applied to
 * AwgProfile and SettingsStore, then stored encrypted under "bundle" in the "subscription"
 * preferences. The stored bundle keeps the normalised URL, so refresh can repeat import, while
 * hasAccess and summary read it back through saved. Progress and user-facing errors are published
 * through status, and import refuses to run while ConnectionMode reports anything busy.
 */
package com.cyberex.client

import android.content.Context

import com.cyberex.client.ui.utils.parseCyberexLink

import java.io.ByteArrayOutputStream
import java.net.Proxy
import java.net.URI
import java.util.concurrent.CancellationException

import javax.net.ssl.HttpsURLConnection

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

import org.json.JSONObject

object SubscriptionConfiguration {
    private val hosts = setOf("sub.service.example", "service.example", "former.example", "sub.former.example")
    /**
     * The path must be exactly /s/ followed by 43 URL-safe characters, matched against the raw
     * path so percent-escapes cannot slip through.
     */
    private val token = Regex("/s/[A-Za-z0-9_-]{43}")
    val status = MutableStateFlow("")
    internal fun prefs(c: Context) = c.getSharedPreferences("subscription", 0)

    fun endpoint(text: String): String {
        val uri = URI(text.trim())
        require(uri.scheme == "https" && uri.host in hosts)
        require(uri.rawAuthority == uri.host && uri.rawQuery == null && uri.rawFragment == null && token.matches(uri.rawPath))
        // Addresses on the former hosts are rewritten to the matching current host
        return if (uri.host in setOf("former.example", "sub.former.example")) {
            val canonical = if (uri.host == "former.example") "service.example" else "sub.service.example"
            URI("https", null, canonical, -1, uri.path, null, null).toASCIIString()
        } else uri.toASCIIString()
    }

    fun validate(value: JSONObject): JSONObject {
        // The name must be 1 to 64 characters long.
        require(value.getInt("schema") == 1 && value.getString("name").let { it.isNotEmpty() && it.length < 65 })
        val participant = parseCyberexLink(value.getString("mobile")) ?: error("Некорректный мобильный доступ")
        require(participant.host == "service.example" && participant.mobileConfig != null)
        // These calls run only so that they throw on malformed data, and their results are
        // discarded.
        MobileConfiguration.decode(participant.mobileConfig!!)
        AwgProfile.parse(value.getString("awg"))
        return value
    }

    /**
     * Any decryption or JSON failure yields null, so a corrupt bundle is treated the same as
     * having no subscription.
     */
    private fun saved(c: Context): JSONObject? = runCatching { SecureStringStore(c).decrypt(prefs(c).getString("bundle", null))?.let(::JSONObject) }.getOrNull()
    fun hasAccess(c: Context) = saved(c) != null
    fun summary(c: Context) = saved(c)?.let { "${it.getString("name")} · оба подключения настроены" } ?: "Добавьте подписку от администратора"

    suspend fun import(c: Context, store: SettingsStore, text: String) = withContext(Dispatchers.IO) {
        // This check sits outside the try, whose catch would otherwise set status, so the message
        // lambda sets status itself and returns the same text.
        check(!ConnectionMode.anyBusy()) { status.value = "Сначала отключите VPN, затем обновите конфигурацию."; status.value }
        val address = endpoint(text)
        val connection = serverUrl(address).openConnection(Proxy.NO_PROXY) as HttpsURLConnection
        status.value = "Получаем конфигурацию…"
        try {
            connection.connectTimeout = 8_000
            connection.readTimeout = 8_000
            // With redirects disabled, a 3xx response arrives as responseCode and falls into the
            // else branch.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Cache-Control", "no-cache")
            connection.setRequestProperty("X-Legacy-Device", SubscriptionDevice.hash(c))
            // error throws IllegalStateException, whose message the outer catch copies verbatim
            // into status.
            when (connection.responseCode) {
                200 -> Unit
                401, 403, 404 -> error("Подписка недоступна. Обратитесь к администратору.")
                409 -> error("Подписка привязана к другому устройству или требует обновления приложения. Для переноса обратитесь к администратору.")
                429 -> error("Слишком много запросов. Попробуйте через минуту.")
                else -> error("Сервер временно недоступен. Попробуйте через Wi-Fi.")
            }
            val body = connection.inputStream.use { stream ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(4096)
                while (true) {
                    val read = stream.read(buffer)
                    if (read < 0) break
                    // The body is capped at 176 × 1024 = 180224 bytes. require throws
                    // IllegalArgumentException here, so the user sees the generic failure text.
                    require(output.size() + read <= 176 * 1024)
                    output.write(buffer, 0, read)
                }
                output.toString("UTF-8")
            }
            val parsed = validate(JSONObject(body))
            // A VPN may have started during the download, so this is checked again before anything
            // is changed.
            check(!ConnectionMode.anyBusy()) { "Сначала отключите VPN" }
            val oldAwg = AwgProfile.saved(c)
            val oldLink = store.cyberexLink.first()
            val oldLinkMode = store.cyberexLinkMode.first()
            try {
                AwgProfile.save(c, parsed.getString("awg"))
                store.importParticipantLink(parsed.getString("mobile"))
                // The normalised address is stored with the bundle for later use by refresh.
                parsed.put("url", address)
                check(prefs(c).edit().putString("bundle", SecureStringStore(c).encrypt(parsed.toString())).commit())
            } catch (e: Exception) {
                // Restore the previous profile and link before reporting the failure
                if (oldAwg != null) AwgProfile.save(c, oldAwg) else AwgProfile.clear(c)
                // NonCancellable lets the old link and mode be written back even when the
                // coroutine is being cancelled.
                withContext(NonCancellable) {
                    store.saveCyberexLink(oldLink)
                    store.saveCyberexLinkMode(oldLinkMode)
                }
                throw e
            }
            status.value = "Конфигурация обновлена. Подключитесь к VPN."
        } catch (e: CancellationException) { throw e } catch (e: Exception) {
            // Cancellation is rethrown above without touching status. Other exceptions, such as
            // JSON errors, get the generic text.
            status.value = if (e is IllegalStateException) e.message.orEmpty() else "Не удалось получить подписку. Проверьте ссылку и соединение."
            throw e
        } finally { connection.disconnect() }
    }

    suspend fun refresh(c: Context, store: SettingsStore) {
        // Refresh re-downloads from the stored URL and goes through the same validation and
        // rollback as a first import.
        val value = saved(c) ?: error("Сначала добавьте подписку")
        import(c, store, value.getString("url"))
    }
}
