/*
 * Serves a fake backend over LocalHttps for tests, keeping its state in public mutable fields so a
 * test can seed them and inspect what the app sent. Every request runs handle under a lock on the
 * backend, so requests are handled one at a time. handle routes by path, taking the public
 * endpoints first: subscriptions, the release list and APK, the routing list, the connectivity
 * check, diagnostics, the access API and login. A session check then guards the admin endpoints.
 * For the API routes, a path under /legacy-admin is treated like the same path without that
 * prefix.
 */
package com.cyberex.client.testing

import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * The service's servers on one [LocalHttps] (every app address points there), answering from what they
 * receive and keep: subscriptions bound to the first device that fetches them, the update list and its
 * APKs, the routing list, the admin API (sessions, clients) whose clients are also the participants of the
 * access API, and the diagnostics checks that take reports.
 */
class LocalBackend : AutoCloseable {
    /** Subscription token (43 characters) → name. */
    val subscriptions = mutableMapOf<String, String>()
    /**
     * Subscription path → the device header of its first successful fetch; later fetches from
     * another device get 409.
     */
    private val bound = mutableMapOf<String, String>()
    /** The newest release: versionCode and APK bytes. */
    var release = 269 to "apk 269".toByteArray()
    /** The routing list file as the server holds it. */
    var routing = routingList("bank.example")
    /**
     * Admin user name → the password /api/login accepts.
     */
    val admins = mutableMapOf("admin" to "secret")
    /**
     * Session ids issued by login; logout removes one and logout_all removes all.
     */
    private val sessions = mutableSetOf<String>()
    /**
     * Each client JSON is also an access API participant, found by its password; client() appends
     * here.
     */
    val clients = mutableListOf<JSONObject>()
    /** Diagnostics token → device hash the check was made for; [reports] received. */
    val diagnostics = mutableMapOf<String, String>()
    val reports = mutableListOf<JSONObject>()
    private val http = LocalHttps { synchronized(this) { handle(it) } }
    val base get() = http.base

    override fun close() = http.close()

    /**
     * Creates and registers a client with a random 12-character password. When days > 0, expires
     * is that many days from now in epoch seconds (days 30 → now + 2,592,000), otherwise 0. up is
     * a quarter of used and down the rest (used 1000 → up 250, down 750).
     */
    fun client(name: String, days: Int = 0, quota: Long = 0, used: Long = 0): JSONObject = JSONObject().put("name", name)
        .put("password", UUID.randomUUID().toString().take(12)).put("enabled", true).put("dtls_port", 46000).put("vk_hashes", "")
        .put("expires", if (days > 0) System.currentTimeMillis() / 1000 + days * 86_400L else 0).put("quota_bytes", quota)
        .put("used_bytes", used).put("up", used / 4).put("down", used - used / 4).also { clients += it }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.rawPath
        val api = path.removePrefix("/legacy-admin")
        // Takes the text after cyberex_session= in the Cookie header, the whole header if that
        // name is absent, or empty without a header; any value not in sessions fails the session
        // check below.
        val session = ex.requestHeaders.getFirst("Cookie")?.substringAfter("cyberex_session=").orEmpty()
        val json = "Content-Type" to "application/json"
        when {
            path.startsWith("/s/") -> {
                val name = subscriptions[path.removePrefix("/s/")]
                val device = ex.requestHeaders.getFirst("X-Legacy-Device")
                when {
                    name == null -> ex.reply(404)
                    // A subscription fetch needs both the device header and Accept:
                    // application/json, otherwise 401.
                    device == null || ex.requestHeaders.getFirst("Accept") != "application/json" -> ex.reply(401)
                    // getOrPut binds the path to the first device passing the checks above, so
                    // only that device keeps getting 200.
                    bound.getOrPut(path) { device } != device -> ex.reply(409)
                    else -> ex.reply(200, subscription(path.takeLast(43), name).toString(), json)
                }
            }
            // The release list gives versionName "2." plus the code, and the SHA-256 of the APK
            // bytes served by the next route, so a download can be checked against it.
            path == "/releases/android.json" -> ex.reply(200, JSONObject().put("versionCode", release.first).put("versionName", "2.${release.first}")
                .put("apkUrl", "https://updates.example/Legacy-VPN-${release.first}.apk").put("sha256", sha256(release.second)).toString(), json)
            path == "/Legacy-VPN-${release.first}.apk" -> ex.reply(200, release.second)
            path == "/routing/direct-policy-v2.json" -> ex.reply(200, routing, json)
            path == "/generate_204" -> ex.reply(204)
            // A report is kept only if its token is known (else 404) and the body's device equals
            // the hash stored for that token (else 403).
            path.startsWith("/app/diagnostics/") && ex.requestMethod == "POST" -> {
                val body = JSONObject(ex.text())
                when (diagnostics[path.removePrefix("/app/diagnostics/")]) {
                    null -> ex.reply(404)
                    body.getString("device") -> { reports += body.getJSONObject("report"); ex.reply(200) }
                    else -> ex.reply(403)
                }
            }
            api == "/api/access" -> {
                val password = JSONObject(ex.text()).optString("password")
                val c = clients.find { it.getString("password") == password } ?: return ex.reply(401)
                val quota = c.getLong("quota_bytes"); val used = c.getLong("used_bytes")
                // disabled takes precedence; quota 0 means unlimited, while quota 100 gives
                // quota_exhausted at used 100 and active at used 99.
                val status = if (!c.getBoolean("enabled")) "disabled" else if (quota in 1..used) "quota_exhausted" else "active"
                ex.reply(200, JSONObject().put("status", status).put("expires", c.getLong("expires")).put("used_bytes", used)
                    .put("quota_bytes", quota).put("remaining_bytes", if (quota > 0) quota - used else JSONObject.NULL)
                    .put("reset_at", 1_767_225_600L).put("up", c.getLong("up")).put("down", c.getLong("down")).toString(), json)
            }
            api == "/api/login" -> {
                val body = JSONObject(ex.text())
                if (admins[body.optString("user")] != body.optString("pass")) return ex.reply(401)
                val id = UUID.randomUUID().toString().also { sessions += it }
                // The session id is handed out as the cookie that later requests must send back.
                ex.reply(200, "{}", json, "Set-Cookie" to "cyberex_session=$id; Path=/; HttpOnly; Secure")
            }
            // Every route below needs a live session; without one, any remaining path, unknown
            // ones included, gets 401 instead of 404.
            session !in sessions -> ex.reply(401)
            api == "/api/logout" -> { sessions -= session; ex.reply(200, "{}", json) }
            api == "/api/logout_all" -> { sessions.clear(); ex.reply(200, "{}", json) }
            api == "/api/clients" && ex.requestMethod == "GET" -> ex.reply(200, JSONArray(clients).toString(), json)
            // Creates a client from the posted name and optional days and returns it.
            api == "/api/clients" -> JSONObject(ex.text()).let { ex.reply(200, client(it.getString("name"), it.optInt("days")).toString(), json) }
            api.startsWith("/api/clients/") -> {
                // "/api/clients/<password>/toggle" splits into "", "api", "clients", password,
                // "toggle", so parts[3] is the URL-encoded password that identifies the client and
                // parts[4] the action.
                val parts = api.split('/')
                val c = clients.find { it.getString("password") == URLDecoder.decode(parts[3], "UTF-8") } ?: return ex.reply(404)
                when (parts.getOrNull(4)) {
                    // With no action, the client is renamed from the body's name.
                    null -> JSONObject(ex.text()).let { c.put("name", it.getString("name")) }
                    "toggle" -> c.put("enabled", !c.getBoolean("enabled"))
                    "unbind" -> c.put("vk_hashes", "")
                    else -> return ex.reply(404)
                }
                // Replies with the changed client.
                ex.reply(200, c.toString(), json)
            }
            else -> ex.reply(404)
        }
    }

    /** The subscription answer: a participant link with its mobile configuration and an AmneziaWG config, keyed by [token]. */
    private fun subscription(token: String, name: String): JSONObject {
        // The config holds one hash built from the token's first six characters and
        // workers_per_hash 18, encoded as base64url without padding.
        val config = Base64.getUrlEncoder().withoutPadding().encodeToString(
            JSONObject().put("hashes", JSONArray(listOf("hash-${token.take(6)}"))).put("workers_per_hash", 18).toString().toByteArray())
        // Keys are fixed 32-byte patterns from the seed and the token length, so the same token
        // yields the same config each time.
        val key = { seed: Int -> Base64.getEncoder().encodeToString(ByteArray(32) { (it * 7 + seed + token.length).toByte() }) }
        return JSONObject().put("schema", 1).put("name", name)
            .put("mobile", "cyberex://connect?v=2&host=service.example&peer=46000&password=${token.take(16)}&config=$config")
            .put("awg", "[Interface]\nPrivateKey = ${key(1)}\nAddress = 10.8.0.2/32\nDNS = 10.8.0.1\n\n" +
                "[Peer]\nPublicKey = ${key(2)}\nEndpoint = service.example:51820\nAllowedIPs = 0.0.0.0/0\n")
    }

    companion object {
        /**
         * Lowercase hex, two digits per byte.
         */
        fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        /**
         * Builds a version 2 list that proxies by default and sends the given domain suffixes
         * direct.
         */
        fun routingList(vararg direct: String) = JSONObject().put("version", 2).put("default", "proxy").put("vpn_services", JSONArray())
            .put("direct_exceptions", JSONArray().put(JSONObject().put("rules", JSONArray().put(JSONObject().put("domain_suffix", JSONArray(direct.toList()))))))
            .toString()
    }
}
