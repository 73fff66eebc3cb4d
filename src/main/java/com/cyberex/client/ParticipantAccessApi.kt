/*
 * Asks the server's access endpoint about a participant link and turns the JSON reply into a
 * ParticipantAccess. endpoint builds the HTTPS address from the link's host, and fetch posts the
 * link's password on the IO dispatcher, maps HTTP failures to user-facing errors, reads a
 * size-capped body and parses fixed fields. Every failure reaches the suspending caller as a
 * thrown exception.
 */
package com.cyberex.client

import com.cyberex.client.ui.utils.CyberexLink
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URI
import java.net.URISyntaxException
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object ParticipantAccessApi {
    @Throws(URISyntaxException::class)
    fun endpoint(host: String): String {
        // The legacy server address is reached by its hostname instead.
        val resolvedHost = if (host == "203.0.113.57") "access-server.example" else host
        // Port -1 leaves the scheme's default port, and toASCIIString returns the address with any
        // non-ASCII characters encoded.
        return URI("https", null, resolvedHost, -1, "/legacy-admin/api/access", null, null).toASCIIString()
    }

    suspend fun fetch(link: CyberexLink): ParticipantAccess = withContext(Dispatchers.IO) {
        // NO_PROXY sends the request directly, ignoring any system proxy settings.
        val connection = serverUrl(endpoint(link.host)).openConnection(Proxy.NO_PROXY) as HttpsURLConnection
        try {
            connection.connectTimeout = 6_000
            connection.readTimeout = 6_000
            // A redirect is not followed; its 3xx code falls into the generic error branch below.
            connection.instanceFollowRedirects = false
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use {
                it.write(JSONObject().put("password", link.password).toString().toByteArray(Charsets.UTF_8))
            }
            // Any status other than 200 throws IllegalStateException through error, so the body is
            // read only on success.
            when (connection.responseCode) {
                HttpURLConnection.HTTP_OK -> Unit
                HttpURLConnection.HTTP_UNAUTHORIZED ->
                    error("Ссылка доступа не найдена на сервере. Запросите новую у администратора.")
                HttpURLConnection.HTTP_NOT_FOUND ->
                    error("Сервер пока не поддерживает сведения о доступе.")
                else -> error("Сведения о доступе временно недоступны.")
            }
            val body = ByteArrayOutputStream()
            connection.inputStream.use { input ->
                val buffer = ByteArray(1024)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    // Caps the body at 32 KiB: once 32 full 1 KiB reads have been stored, any
                    // further byte makes require throw.
                    require(body.size() + count <= 32 * 1024)
                    body.write(buffer, 0, count)
                }
            }
            // Malformed JSON or a missing required field throws JSONException; only
            // remaining_bytes may be absent or null, and then it maps to null.
            val json = JSONObject(body.toString(Charsets.UTF_8.name()))
            ParticipantAccess(
                status = json.getString("status"),
                expires = json.getLong("expires"),
                used = json.getLong("used_bytes"),
                quota = json.getLong("quota_bytes"),
                remaining = if (json.isNull("remaining_bytes")) null else json.getLong("remaining_bytes"),
                resetAt = json.getLong("reset_at"),
                up = json.getLong("up"),
                down = json.getLong("down")
            )
        } finally {
            // Runs after success and after every thrown error, so the connection is always
            // released.
            connection.disconnect()
        }
    }
}
