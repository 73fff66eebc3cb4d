package com.cyberex.client

import android.content.Context
import java.net.URI
import java.net.URLDecoder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** The selected VLESS server, kept as its share link `vless://uuid@host:port?…#name`. */
object VlessProfile {
    internal fun prefs(c: Context) = c.getSharedPreferences("legacy_vless", Context.MODE_PRIVATE)

    fun saved(c: Context): String? = prefs(c).getString("server", null)

    fun save(c: Context, link: String) { prefs(c).edit().putString("server", link).apply() }

    fun select(c: Context, value: Boolean) { prefs(c).edit().putBoolean("selected", value).apply() }

    /**
     * Xray JSON for the link: socks inbound on 127.0.0.1:10818, a tun inbound (its fd is given to
     * startLoop) and the vless outbound first, so it carries everything no rule sends elsewhere.
     */
    fun config(link: String): String {
        val uri = URI(link.trim())
        val id = uri.rawUserInfo
        require(uri.scheme.equals("vless", true) && id != null && uri.host != null && uri.port in 1..65535) { "Некорректная ссылка VLESS" }
        UUID.fromString(id)
        val query = uri.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val network = query["type"] ?: "tcp"
        val security = query["security"] ?: "none"
        val stream = JSONObject().put("network", network).put("security", security)
        when (security) {
            "tls" -> stream.put("tlsSettings", JSONObject().put("serverName", query["sni"] ?: uri.host).put("fingerprint", query["fp"]))
            "reality" -> stream.put("realitySettings", JSONObject().put("serverName", query["sni"]).put("fingerprint", query["fp"] ?: "chrome")
                .put("publicKey", query["pbk"]).put("shortId", query["sid"].orEmpty()))
        }
        when (network) {
            "ws" -> stream.put("wsSettings", JSONObject().put("path", query["path"] ?: "/").put("headers", JSONObject().put("Host", query["host"])))
            "grpc" -> stream.put("grpcSettings", JSONObject().put("serviceName", query["serviceName"].orEmpty()))
        }
        val user = JSONObject().put("id", id).put("encryption", query["encryption"] ?: "none").put("flow", query["flow"].orEmpty())
        return JSONObject()
            .put("log", JSONObject().put("loglevel", "warning"))
            .put("inbounds", JSONArray()
                .put(JSONObject().put("tag", "socks").put("protocol", "socks").put("listen", "127.0.0.1").put("port", 10818)
                    .put("settings", JSONObject().put("udp", true)))
                .put(JSONObject().put("tag", "tun").put("protocol", "tun").put("settings", JSONObject().put("name", "legacy-vless").put("MTU", 1500))))
            .put("outbounds", JSONArray()
                .put(JSONObject().put("tag", "proxy").put("protocol", "vless").put("streamSettings", stream)
                    .put("settings", JSONObject().put("vnext", JSONArray().put(JSONObject().put("address", uri.host).put("port", uri.port)
                        .put("users", JSONArray().put(user))))))
                .put(JSONObject().put("tag", "direct").put("protocol", "freedom")))
            .toString()
    }
}
