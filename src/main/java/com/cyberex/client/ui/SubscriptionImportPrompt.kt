/*
 * Shows a confirmation dialog that imports a subscription from the given link into the settings
 * store when the user agrees. Three state flags drive the dialog: busy while the import coroutine
 * runs, success once it finishes, and error for the failure text. They decide the title, body,
 * button labels and whether the dialog may close. After success, only the confirm button remains,
 * and it calls onDismiss.
 */
package com.cyberex.client.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.cyberex.client.SettingsStore
import com.cyberex.client.SubscriptionConfiguration
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
fun SubscriptionImportPrompt(
    link: String,
    store: SettingsStore,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on link, so a new link resets busy, success and error.
    var busy by remember(link) { mutableStateOf(false) }
    var success by remember(link) { mutableStateOf(false) }
    var error by remember(link) { mutableStateOf("") }

    // Outside taps and back are ignored while busy, so the dialog cannot close mid-import.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text(if (success) "Подписка добавлена" else "Добавить подписку?") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    if (success) {
                        "Оба подключения настроены. Можно подключаться на главной."
                    } else {
                        "Приложение получит настройки с config.example. Текущий доступ будет заменён после успешной загрузки. Подключение VPN запускается отдельно."
                    },
                )
                if (error.isNotBlank()) {
                    Text(error, color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !busy,
                onClick = {
                    if (success) {
                        onDismiss()
                    } else {
                        busy = true
                        // The coroutine belongs to the composition, so it is cancelled if the
                        // dialog leaves the screen.
                        scope.launch {
                            try {
                                SubscriptionConfiguration.import(context, store, link)
                                success = true
                            } catch (cause: CancellationException) {
                                // Cancellation is rethrown so it stops the coroutine instead of
                                // being shown as an import failure.
                                throw cause
                            } catch (cause: Exception) {
                                // Prefers the status text left by SubscriptionConfiguration and
                                // falls back to a generic hint when that text is blank.
                                error = SubscriptionConfiguration.status.value
                                    .ifBlank { "Не удалось добавить подписку. Попробуйте через Wi-Fi." }
                            } finally {
                                // Runs after success, failure and cancellation alike, so the
                                // buttons are always re-enabled.
                                busy = false
                            }
                        }
                    }
                },
            ) {
                Text(
                    when {
                        success -> "Готово"
                        busy -> "Получаем настройки…"
                        else -> "Добавить подписку"
                    },
                )
            }
        },
        dismissButton = {
            if (!success) {
                // Disabled while busy and hidden after success.
                TextButton(enabled = !busy, onClick = onDismiss) {
                    Text("Не сейчас")
                }
            }
        },
    )
}
