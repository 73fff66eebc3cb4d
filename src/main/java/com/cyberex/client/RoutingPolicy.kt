/*
 * Builds a routing config for a tunnel from a JSON policy of "direct_exceptions" and
 * "vpn_services" sections plus two user domain lists stored in private SharedPreferences. The
 * policy is read from a downloaded file in filesDir, or from the bundled asset if that read or
 * validate fails. update replaces the file only after the body passes validate. xray combines the
 * loaded policy, the enable flag and both custom lists into build's JSON text. forVk rewrites such
 * a built config.
 */
package com.cyberex.client

import android.content.Context
import android.content.SharedPreferences
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import org.json.JSONArray
import org.json.JSONObject

object RoutingPolicy {
    private fun prefs(c: Context) = c.getSharedPreferences("routing_policy", Context.MODE_PRIVATE)
    /**
     * Defaults to true when the flag has never been written.
     */
    fun standardEnabled(c: Context) = prefs(c).getBoolean("direct_exceptions_enabled_v2", true)
    /**
     * True if the standard exceptions are on, or either stored custom list ("direct" or "vpn") has
     * non-blank text.
     */
    fun enabled(c: Context) = standardEnabled(c) || extra(c, "direct").isNotBlank() || extra(c, "vpn").isNotBlank()
    /**
     * Collects every domain_suffix value from every rule of every direct_exceptions section. A
     * single string counts as one value through values(), and the result is sorted and
     * deduplicated.
     */
    fun directDomains(c: Context): List<String> = load(c).getJSONArray("direct_exceptions").let { rules ->
        buildList {
            repeat(rules.length()) {
                val r = rules.getJSONObject(it).getJSONArray("rules")
                repeat(r.length()) { j ->
                    r.getJSONObject(j).values("domain_suffix")?.let { d -> repeat(d.length()) { k -> add(d.getString(k)) } }
                }
            }
        }.toSortedSet().toList()
    }
    fun setEnabled(c: Context, v: Boolean) = prefs(c).edit().putBoolean("direct_exceptions_enabled_v2", v).apply()
    fun extra(c: Context, key: String) = prefs(c).getString(key, "").orEmpty()
    /**
     * domains() runs first and throws on bad input, so invalid text is never written.
     */
    fun saveExtra(c: Context, key: String, value: String) { domains(value); prefs(c).edit().putString(key, value).apply() }
    fun domains(value: String) = value.lineSequence().map { it.trim().lowercase().removePrefix("domain:") }.filter { it.isNotEmpty() }.onEach {
        require(it.length <= 253 && it.matches(Regex("[a-z0-9_-]+(\\.[a-z0-9_-]+)+"))) { "Введите домены без https:// и пути" }
    }.distinct().toList().also { require(it.size <= 1000) }

    // Downloaded policy first, bundled asset if it is missing or invalid.
    fun load(c: Context): JSONObject = runCatching {
        validate(JSONObject(File(c.filesDir, "direct-policy-v2.json").readText()))
    }.getOrElse {
        validate(JSONObject(c.assets.open("direct-policy-v2.json").bufferedReader().use { r -> r.readText() }))
    }

    /**
     * Throws if version is not 2 or default is not "proxy", or if either section list has more
     * than 100 sections. It also throws if a rule has a key outside the four allowed ones, or if a
     * domain_suffix or ip_cidr array exceeds 10,000 entries or 260 characters per entry. Returns
     * the same object.
     */
    fun validate(o: JSONObject): JSONObject {
        require(o.getInt("version") == 2 && o.getString("default") == "proxy")
        listOf("vpn_services", "direct_exceptions").forEach { key ->
            val sections = o.getJSONArray(key)
            require(sections.length() <= 100)
            repeat(sections.length()) { s ->
                val rules = sections.getJSONObject(s).getJSONArray("rules")
                repeat(rules.length()) { r ->
                    val rule = rules.getJSONObject(r)
                    rule.keys().forEach { require(it in setOf("domain_suffix", "ip_cidr", "network", "port_range")) }
                    listOf("domain_suffix", "ip_cidr").forEach { field ->
                        rule.optJSONArray(field)?.let { values ->
                            require(values.length() <= 10_000)
                            repeat(values.length()) { index -> require(values.getString(index).length <= 260) }
                        }
                    }
                }
            }
        }
        return o
    }

    /**
     * Written only by update and readable from other threads. It is empty after a success.
     */
    @Volatile
    var updateError: String = ""
        private set

    /**
     * Synchronized, so concurrent calls do not share the temp file or interleave updateError
     * writes.
     */
    @Synchronized
    fun update(c: Context) = runCatching {
        updateError = ""
        val h = serverUrl("https://lists.example/routing/direct-policy-v2.json")
            .openConnection() as HttpURLConnection
        val text = try {
            h.connectTimeout = 5000
            h.readTimeout = 5000
            // With redirects off, a 3xx response fails the status check below.
            h.instanceFollowRedirects = false
            // check throws IllegalStateException, and its message becomes updateError.
            check(h.responseCode == 200) { "Список недоступен: HTTP ${h.responseCode}" }
            h.inputStream.use { input ->
                val out = ByteArrayOutputStream()
                val buffer = ByteArray(4096)
                while (true) {
                    // A read that would push the total past 1,048,576 bytes throws
                    // IllegalArgumentException, which is reported as an invalid list.
                    val read = input.read(buffer)
                    if (read == -1) break
                    // Reject responses larger than 1 MiB.
                    require(out.size() + read <= 1_048_576)
                    out.write(buffer, 0, read)
                }
                out.toString("UTF-8")
            }
        } finally {
            // Runs on success and failure alike.
            h.disconnect()
        }
        // Validated before any file write, so a bad body leaves the stored policy untouched.
        validate(JSONObject(text))
        val target = File(c.filesDir, "direct-policy-v2.json")
        val temp = File(c.filesDir, "direct-policy-v2.tmp")
        // The body goes to a temp file that is renamed over the target, so load does not read a
        // half-written file. A failed rename throws IllegalStateException.
        temp.writeText(text)
        check(temp.renameTo(target))
        true
    }.getOrElse {
        // IOException covers network and file-write errors. IllegalStateException covers the HTTP
        // status and the rename. Everything else (bad JSON, oversize body, validate rejection)
        // gets the invalid-list message.
        updateError = when (it) {
            is IOException -> "Не удалось связаться с сервером списков"
            is IllegalStateException -> it.message ?: "Сервер не выдал список"
            else -> "Сервер вернул некорректный список"
        }
        false
    }
    /**
     * 21,600,000 ms is 6 hours. The stored default of 0 makes the first call update. The timestamp
     * is saved only when update returns true, so a failure retries on the next call.
     */
    fun updateIfDue(c: Context) { if (System.currentTimeMillis() - prefs(c).getLong("updatedAt", 0) > 21_600_000 && update(c)) prefs(c).edit().putLong("updatedAt", System.currentTimeMillis()).apply() }

    /**
     * An array is returned as is, and a string is wrapped in a one-element array. A missing key or
     * any other type gives null.
     */
    private fun JSONObject.values(key: String) = when (val value = opt(key)) { is JSONArray -> value; is String -> JSONArray().put(value); else -> null }

    /**
     * load returns a freshly parsed object, so emptying direct_exceptions here does not touch the
     * stored policy, and vpn_services still applies. The custom lists are revalidated and throw if
     * the stored text is invalid.
     */
    fun xray(c: Context, port: Int, user: String, password: String): String {
        val o = load(c)
        if (!standardEnabled(c)) o.put("direct_exceptions", JSONArray())
        return build(o, domains(extra(c, "direct")), domains(extra(c, "vpn")), port, user, password)
    }

    /**
     * Expects a config from build, with sniffing on the first inbound plus dns and routing
     * objects. It turns on full sniffing and replaces the https+local server with a plain https
     * one. It tags DNS traffic "legacy-dns" and routes that tag to proxy.
     */
    fun forVk(config: String): String {
        val o = JSONObject(config)
        val sniffing = o.getJSONArray("inbounds").getJSONObject(0).getJSONObject("sniffing")
        sniffing.put("metadataOnly", false)
            .put("destOverride", JSONArray(listOf("http", "tls", "quic", "fakedns")))
        val dns = o.getJSONObject("dns")
        dns.put("servers", JSONArray(listOf(
            "fakedns",
            "https://1.1.1.1/dns-query"
        )))
        dns.put("tag", "legacy-dns")
        val routing = o.getJSONObject("routing")
        val oldRules = routing.getJSONArray("rules")
        val rules = JSONArray()
        rules.put(JSONObject()
            .put("type", "field")
            .put("inboundTag", JSONArray(listOf("legacy-dns")))
            .put("outboundTag", "proxy"))
        // Existing rules are copied after the new legacy-dns rule, which is therefore listed
        // first.
        repeat(oldRules.length()) { rules.put(oldRules.getJSONObject(it)) }
        routing.put("rules", rules)
        return o.toString()
    }

    fun build(policy: JSONObject, customDirect: List<String>, customVpn: List<String>, port: Int, user: String, password: String): String {
        // Rule order sets precedence: port 53, then custom VPN, then custom direct, then policy
        // exceptions, then policy VPN services, then block. A domain in both custom lists
        // therefore appears first in the proxy rule.
        val rules = JSONArray().put(JSONObject().put("type", "field").put("port", "53").put("outboundTag", "dns-out"))
        // An empty list emits no rule.
        fun domainRule(domains: List<String>, out: String) { if (domains.isNotEmpty()) rules.put(JSONObject().put("type", "field").put("domain", JSONArray(domains.map { "domain:$it" })).put("outboundTag", out)) }
        domainRule(customVpn, "proxy")
        domainRule(customDirect, "direct")
        listOf("direct_exceptions" to "direct", "vpn_services" to "proxy").forEach { (key, out) ->
            val sections = policy.getJSONArray(key)
            repeat(sections.length()) { sectionIndex ->
                val sectionRules = sections.getJSONObject(sectionIndex).getJSONArray("rules")
                repeat(sectionRules.length()) { ruleIndex ->
                    val source = sectionRules.getJSONObject(ruleIndex)
                    val rule = JSONObject().put("type", "field").put("outboundTag", out)
                    source.values("domain_suffix")?.let { rule.put("domain", JSONArray((0 until it.length()).map { i -> "domain:${it.getString(i)}" })) }
                    source.values("ip_cidr")?.let { rule.put("ip", it) }
                    source.optString("network").ifBlank { null }?.let { rule.put("network", it) }
                    // Ranges such as ["80","1000:2000"] become "80,1000-2000".
                    source.values("port_range")?.let { ports -> rule.put("port", (0 until ports.length()).joinToString(",") { i -> ports.getString(i).replace(":", "-") }) }
                    // A rule with only network or port_range is not emitted.
                    if (rule.has("domain") || rule.has("ip")) rules.put(rule)
                }
            }
        }
        // Appended last, after every domain and IP rule.
        rules.put(JSONObject().put("type", "field").put("ip", JSONArray(listOf("198.18.0.0/15", "2001:2::/48"))).put("outboundTag", "block"))
        return JSONObject()
            .put("log", JSONObject().put("loglevel", "warning"))
            .put("dns", JSONObject().put(
                "servers",
                JSONArray(listOf("fakedns", "https+local://1.1.1.1/dns-query"))
            ).put("queryStrategy", "UseIPv4"))
            .put("inbounds", JSONArray().put(JSONObject()
                .put("tag", "tun")
                .put("protocol", "tun")
                .put("settings", JSONObject().put("name", "legacy-routing").put("MTU", 1280))
                .put("sniffing", JSONObject()
                    .put("enabled", true)
                    .put("metadataOnly", true)
                    .put("destOverride", JSONArray(listOf("fakedns")))
                    .put("routeOnly", false))))
            .put("outbounds", JSONArray()
                .put(JSONObject().put("tag", "proxy").put("protocol", "socks").put("settings", JSONObject().put("servers", JSONArray().put(JSONObject()
                    .put("address", "127.0.0.1").put("port", port)
                    .put("users", JSONArray().put(JSONObject().put("user", user).put("pass", password)))))))
                .put(JSONObject().put("tag", "direct").put("protocol", "freedom").put("settings", JSONObject().put("domainStrategy", "UseIPv4")))
                .put(JSONObject().put("tag", "dns-out").put("protocol", "dns").put("settings", JSONObject().put("nonIPQuery", "drop")))
                .put(JSONObject().put("tag", "block").put("protocol", "blackhole")))
            .put("routing", JSONObject().put("domainStrategy", "AsIs").put("rules", rules)).toString()
    }
}
