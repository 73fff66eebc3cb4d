package com.cyberex.client

import android.content.Context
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
import org.json.JSONObject

@Composable
internal fun SupportDiagnosticPrompt(
    context: Context,
    endpoint: String,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // All four states are keyed on endpoint, so a new endpoint restarts the flow from the first
    // step.
    var report by remember(endpoint) { mutableStateOf<JSONObject?>(null) }
    var busy by remember(endpoint) { mutableStateOf(false) }
    var sent by remember(endpoint) { mutableStateOf(false) }
    var error by remember(endpoint) { mutableStateOf("") }

    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text("Проверка соединения") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // A local copy lets the delegated state smart-cast to non-null.
                val current = report
                if (current == null) {
                    Text("Проверим наличие сети, VPN, конфигурации и доступность сервера и проверочного сайта. Пароли, ключи и история посещений не собираются.")
                } else {
                    // getString throws if the key is absent, so the report must contain all five
                    // keys. Any unrecognised network value is shown as "другая".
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
                        // Set before launching so the disabled button blocks a second press during
                        // the request.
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
                                // Cancellation is rethrown so that the dialog leaving composition
                                // cancels the job quietly, instead of showing it as a failure
                                // message.
                                throw exception
                            } catch (exception: Exception) {
                                // A null report means collection failed, so show a generic retry
                                // text. Otherwise sending failed, and the exception's own message
                                // is shown when it has one.
                                error = if (report == null) {
                                    "Не удалось выполнить проверку. Повторите ещё раз."
                                } else {
                                    exception.message ?: "Не удалось отправить отчёт."
                                }
                            } finally {
                                // Runs on success, failure and cancellation, so the buttons are
                                // always re-enabled.
                                busy = false
                            }
                        }
                    }
                },
            ) {
                Text(
                    when {
                        sent -> "Готово"
                        report == null -> "Начать проверку"
                        else -> "Отправить в поддержку"
                    },
                )
            }
        },
        dismissButton = {
            if (!sent) {
                // Hidden after a send, leaving only "Готово" to close the dialog.
                TextButton(enabled = !busy, onClick = onDismiss) {
                    Text("Отмена")
                }
            }
        },
    )
}
