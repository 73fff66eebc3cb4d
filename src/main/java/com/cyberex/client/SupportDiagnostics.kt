package com.cyberex.client

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

import java.net.Proxy
import java.net.URI
import java.net.URL

import javax.net.ssl.HttpsURLConnection

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

import org.json.JSONObject

object SupportDiagnostics {
  /**
   * Returns the ASCII form of the URL only if it is https on service.example, has no query or
   * fragment, and its path ends in a 43-character token; null input, 256+ characters or any
   * mismatch gives null.
   */
  fun endpoint(raw: String?): String? = runCatching {
    require(raw != null && raw.length < 256)
    val uri = URI(raw)
    require(uri.scheme == "https" && uri.rawAuthority == "service.example")
    require(uri.rawQuery == null && uri.rawFragment == null)
    require(Regex("/app/diagnostics/[A-Za-z0-9_-]{43}").matches(uri.rawPath))
    uri.toASCIIString()
  }.getOrNull()

  /**
   * Bypasses any proxy and doesn't follow redirects, so a 3xx counts as unreachable. Any exception
   * yields false.
   */
  internal fun reachable(url: String): Boolean = runCatching {
    val connection = URL(url).openConnection(Proxy.NO_PROXY) as HttpsURLConnection
    try {
      connection.connectTimeout = 4500
      connection.readTimeout = 4500
      connection.instanceFollowRedirects = false
      connection.useCaches = false
      connection.responseCode in 200..299
    } finally {
      connection.disconnect()
    }
  }.getOrDefault(false)

  suspend fun collect(context: Context): JSONObject = withContext(Dispatchers.IO) {
    val connectivity = context.getSystemService(ConnectivityManager::class.java)
    val networks = connectivity.allNetworks
    val capabilities = networks.mapNotNull(connectivity::getNetworkCapabilities)
    // VPN networks are skipped so the reported transport is the physical link underneath.
    val underlying = capabilities.firstOrNull {
      !it.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
        it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
    val transport = when {
      underlying == null -> "offline"
      underlying.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
      underlying.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
      else -> "other"
    }
    // Both checks run at once, so the slower one bounds the wait rather than their sum.
    val serverCheck = async { reachable("https://service.example/releases/android.json") }
    val internetCheck = async { reachable("https://connectivitycheck.gstatic.com/generate_204") }
    val vpnActive = capabilities.any { it.hasTransport(NetworkCapabilities.TRANSPORT_VPN) }
    JSONObject()
      .put("version", "2.1.9-service.4")
      .put("network", transport)
      .put("vpn", if (vpnActive) "active" else "inactive")
      .put(
        "configuration",
        if (SubscriptionConfiguration.hasAccess(context)) "present" else "missing",
      )
      .put("endpoint", if (serverCheck.await()) "reachable" else "unreachable")
      .put("internet", if (internetCheck.await()) "reachable" else "unreachable")
  }

  suspend fun send(context: Context, endpoint: String, report: JSONObject) {
    withContext(Dispatchers.IO) {
      // Checked again so the device hash is only posted to an endpoint that passes the same rules.
      require(SupportDiagnostics.endpoint(endpoint) != null)
      val connection = URL(endpoint).openConnection(Proxy.NO_PROXY) as HttpsURLConnection
      try {
        connection.connectTimeout = 6000
        connection.readTimeout = 6000
        connection.instanceFollowRedirects = false
        connection.useCaches = false
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        val body = JSONObject()
          .put("device", SubscriptionDevice.hash(context))
          .put("report", report)
          .toString()
          .toByteArray(Charsets.UTF_8)
        // The body length is known, so the body is streamed with that fixed length instead of
        // being buffered.
        connection.setFixedLengthStreamingMode(body.size)
        connection.outputStream.use { it.write(body) }
        // Only 200 counts as success; other 2xx codes also fail.
        if (connection.responseCode != 200) {
          error("Отчёт не отправлен. Проверьте сеть, привязку устройства и создайте новую проверку в боте.")
        }
      } finally {
        connection.disconnect()
      }
    }
  }
}
