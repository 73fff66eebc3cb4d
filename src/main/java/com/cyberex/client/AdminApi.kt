/*
 * Talks to an HTTPS admin server: keeps the endpoint and an encrypted session cookie in shared
 * preferences, sends JSON requests carrying the cookie, and turns client records into connect
 * links. A request to /api/login captures the cookie. After a restart, restore must run before
 * requests carry the saved session again.
 */
package com.cyberex.client

import android.content.Context
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URLEncoder
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class AdminApi(context: Context) {
    private val prefs = context.getSharedPreferences("legacy_admin", Context.MODE_PRIVATE)
    private val secure = SecureStringStore(context)
    /**
     * In-memory session; null until login or restore, cleared by lock and forget.
     */
    private var cookie: String? = null

    /**
     * A saved endpoint wins. With none saved, an existing session implies the built-in default;
     * otherwise the empty string makes request fail.
     */
    fun endpoint() = prefs.getString("endpoint", null) ?: if (prefs.contains("session")) AdminEndpoint.CURRENT else ""

    fun setEndpoint(value: String) {
        val normalized = AdminEndpoint.normalize(value)
        // Changing servers drops the session so one server's cookie is not sent to another;
        // normalize throws before anything changes.
        if (normalized != endpoint()) forget()
        prefs.edit().putString("endpoint", normalized).apply()
    }

    fun hasSession() = prefs.contains("session")

    fun restore() { cookie = secure.decrypt(prefs.getString("session", null)) }

    /**
     * Clears only memory; the stored session stays for a later restore.
     */
    fun lock() { cookie = null }

    fun forget() {
        cookie = null
        prefs.edit().remove("session").apply()
    }

    suspend fun request(path: String, method: String = "GET", body: JSONObject? = null): String = withContext(Dispatchers.IO) {
        require(path.startsWith("/api/"))
        require(endpoint().isNotBlank()) { "Укажите адрес сервера" }
        // While the VPN is up, go through its local SOCKS proxy
        val connection = (serverUrl(endpoint() + path).openConnection(if (VlessVpnService.running.value) Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", 10818)) else Proxy.NO_PROXY) as HttpsURLConnection)
        try {
            // Redirects are not followed, so a 3xx reply fails the status check below.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 15_000
            connection.readTimeout = 20_000
            connection.requestMethod = method
            cookie?.let { connection.setRequestProperty("Cookie", it) }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val status = connection.responseCode
            if (status == 401) { forget(); error("Войдите заново: неверные данные или сессия истекла.") }
            check(status in 200..299) { "Сервер вернул HTTP $status. Действие не подтверждено." }
            if (path == "/api/login") {
                // Keeps only the name=value part before attributes such as Path.
                val received = connection.getHeaderField("Set-Cookie")?.substringBefore(';')
                check(received?.startsWith("cyberex_session=") == true) { "Сервер не выдал сессию" }
                cookie = received
                prefs.edit().putString("session", secure.encrypt(requireNotNull(received))).apply()
            }
            connection.inputStream.bufferedReader().use { it.readText() }
        } finally { connection.disconnect() }
    }

    suspend fun clients(): List<JSONObject> {
        val array = JSONArray(request("/api/clients"))
        // Every array element must be a JSON object, or getJSONObject throws.
        return (0 until array.length()).map { array.getJSONObject(it) }
    }

    companion object {
        /**
         * Spaces become %20 instead of '+', and a literal '+' is already %2B, so '+' can serve as
         * the hash separator in link.
         */
        fun encode(value: String) = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

        fun link(client: JSONObject, host: String): String {
            val hashes = client.optString("vk_hashes").split(',').filter(String::isNotBlank)
            // A missing or non-positive dtls_port falls back to 46000. Blank vk_hashes entries are
            // dropped, e.g. "a,,b" gives &hashes=a+b, and the parameter is left out when none
            // remain.
            return "cyberex://connect?v=2&host=${encode(host)}&peer=${client.optInt("dtls_port", 46000).takeIf { it > 0 } ?: 46000}" +
                "&password=${encode(client.getString("password"))}" +
                if (hashes.isEmpty()) "" else "&hashes=${hashes.joinToString("+") { encode(it) }}"
        }
    }
}
