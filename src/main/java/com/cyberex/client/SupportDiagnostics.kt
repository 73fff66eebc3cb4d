/*
 * Validates a support endpoint URL and builds a JSON report about the device's network: its
 * transport, whether a VPN is up, whether a configuration is present, and whether two HTTPS hosts
 * answer. It then posts that report with a device hash. SupportDiagnosticPrompt runs this as a
 * dialog with three steps: the first confirm press collects, the second sends, and the third
 * dismisses. Its report, busy, sent and error state is keyed to the endpoint, so a new endpoint
 * starts the flow over.
 */
package com.cyberex.client

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.net.Proxy
import java.net.URI
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import org.json.JSONObject
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

object SupportDiagnostics {
  /**
   * Returns the normalized URL, or null when any require fails or URI parsing throws, since
   * runCatching turns every exception into null. The regex must match the whole raw path, so a
   * 43-character token passes while one of 42 or 44 characters is rejected.
   */
  fun endpoint(raw: String?): String? = runCatching {
    require(raw != null && raw.length < 256)
    val uri = URI(raw)
    // Comparing rawAuthority exactly means a URL with a port or user info is rejected, even when
    // its host matches.
    require(uri.scheme == "https" && uri.rawAuthority == "service.example")
    require(uri.rawQuery == null && uri.rawFragment == null)
    require(Regex("/app/diagnostics/[A-Za-z0-9_-]{43}").matches(uri.rawPath))
    uri.toASCIIString()
  }.getOrNull()

  /**
   * Only a 2xx status counts as reachable. Redirects are not followed, so a 3xx reply gives false,
   * and any timeout, TLS or cast exception also gives false. Proxy.NO_PROXY bypasses the system
   * proxy.
   */
  internal fun reachable(url: String): Boolean = runCatching {
    val connection = serverUrl(url).openConnection(Proxy.NO_PROXY) as HttpsURLConnection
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
    val capabilities = connectivity.allNetworks.mapNotNull(connectivity::getNetworkCapabilities)
    // Picks the first non-VPN network that has internet capability, so an active VPN does not hide
    // the real transport; when no such network exists, the transport is reported as "offline".
    val underlying = capabilities.firstOrNull {
      !it.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
        it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
    val transport = when {
      underlying == null -> "offline"
      // Wi-Fi is tested before cellular, so a network that reports both transports is labelled
      // "wifi".
      underlying.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
      underlying.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
      else -> "other"
    }
    // Both probes start at once as children of this IO scope and are awaited only while the JSON
    // is built. The wait is therefore about that of the slower probe rather than the sum of both.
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
      // Repeats the endpoint validation, so a bad URL throws IllegalArgumentException before any
      // connection is opened.
      require(SupportDiagnostics.endpoint(endpoint) != null)
      val connection = serverUrl(endpoint).openConnection(Proxy.NO_PROXY) as HttpsURLConnection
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
        // The length is taken from the UTF-8 byte array rather than the string, so non-ASCII text
        // in the report is still counted correctly.
        connection.setFixedLengthStreamingMode(body.size)
        connection.outputStream.use { it.write(body) }
        // Only exactly 200 counts as sent, unlike the 2xx range accepted by reachable. The
        // IllegalStateException message from error() is what the dialog shows to the user.
        if (connection.responseCode != 200) {
          error("Отчёт не отправлен. Проверьте сеть, привязку устройства и создайте новую проверку в боте.")
        }
      } finally {
        connection.disconnect()
      }
    }
  }
}

@Composable
internal fun SupportDiagnosticPrompt(
    context: Context,
    endpoint: String,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Keying each state value on endpoint discards an earlier report and the sent flag when the
    // dialog is shown for a different endpoint.
    var report by remember(endpoint) { mutableStateOf<JSONObject?>(null) }
    var busy by remember(endpoint) { mutableStateOf(false) }
    var sent by remember(endpoint) { mutableStateOf(false) }
    var error by remember(endpoint) { mutableStateOf("") }

    // Outside taps and back presses are ignored while a request runs, so the launched coroutine is
    // not cut off mid-step.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text("Проверка соединения") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The local copy lets the compiler treat the delegated report property as non-null
                // inside the branch.
                val current = report
                if (current == null) {
                    Text("Проверим наличие сети, VPN, конфигурации и доступность сервера и проверочного сайта. Пароли, ключи и история посещений не собираются.")
                } else {
                    // getString throws if a key is absent, which relies on collect always writing
                    // every key read here.
                    val networkName = when (current.getString("network")) {
                        "wifi" -> "Wi-Fi"
                        "mobile" -> "мобильная"
                        "offline" -> "нет сети"
                        else -> "другая"
                    }
                    Text("Сеть: $networkName")
                    Text("VPN: ${if (current.getString("vpn") == "active") "включён" else "выключен"}")
                    Text("Конфигурация: ${if (current.getString("configuration") == "present") "добавлена" else "не добавлена"}")
                    Text("Сервер: ${if (current.getString("endpoint") == "reachable") "доступен" else "недоступен"}")
                    Text("Проверочный сайт: ${if (current.getString("internet") == "reachable") "доступен" else "недоступен"}")
                    Text(
                        if (sent) {
                            "Отчёт отправлен в поддержку. Результат доступен в боте."
                        } else {
                            "Передадим эти результаты и версию приложения. Идентификатор устройства нужен для проверки вашей привязки."
                        },
                    )
                }
                if (busy) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
                error.takeIf { it.isNotBlank() }?.let {
                    Text(it, color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !busy,
                onClick = {
                    if (sent) {
                        onDismiss()
                    } else {
                        busy = true
                        error = ""
                        scope.launch {
                            try {
                                // First press collects the report, second press sends it
                                if (report == null) {
                                    report = SupportDiagnostics.collect(context)
                                } else {
                                    SupportDiagnostics.send(context, endpoint, requireNotNull(report))
                                    sent = true
                                }
                            } catch (exception: CancellationException) {
                                throw exception
                            } catch (exception: Exception) {
                                // A null report means the collection step failed, so a fixed
                                // message is shown. Otherwise the send step failed, and the
                                // exception's own message is shown, with a fixed fallback when it
                                // has none.
                                error = if (report == null) {
                                    "Не удалось выполнить проверку. Повторите ещё раз."
                                } else {
                                    exception.message ?: "Не удалось отправить отчёт."
                                }
                            } finally {
                                // Clearing busy in finally re-enables both buttons after success,
                                // failure or cancellation.
                                busy = false
                            }
                        }
                    }
                },
            ) {
                Text(
                    when {
                        sent -> "Готово"
                        // The label follows the same state order as the click handler: finished,
                        // then nothing collected yet, then ready to send.
                        report == null -> "Начать проверку"
                        else -> "Отправить в поддержку"
                    },
                )
            }
        },
        dismissButton = {
            if (!sent) {
                TextButton(enabled = !busy, onClick = onDismiss) {
                    Text("Отмена")
                }
            }
        },
    )
}
