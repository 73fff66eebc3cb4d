/*
 * Shows a settings row that opens a dialog where the user pastes or types a subscription link,
 * which is then checked and imported through SubscriptionConfiguration. The dialog's state lives
 * in remembered values: open, input, selection, error, busy and saved. Confirming first checks the
 * trimmed link by calling endpoint() and stops with a message if it throws. Otherwise it sets busy
 * and launches import() in the composition's coroutine scope. Success closes the dialog and clears
 * the input, and failure leaves it open with an error. While busy is true, the buttons are
 * disabled and dismissal is ignored.
 */
package com.cyberex.client.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

import com.cyberex.client.SettingsStore
import com.cyberex.client.ui.components.SignalRow
import com.cyberex.client.ui.components.selectAllOnDoubleTap

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

@Composable
fun ImportAccessButton(
    store: SettingsStore,
    hasAccess: Boolean = false,
    allowAwg: Boolean = true,
) {
    val (open, setOpen) = remember { mutableStateOf(false) }
    val (input, setInput) = remember { mutableStateOf("") }
    // The selection is kept apart from the text so the TextFieldValue built on each recomposition
    // keeps the cursor. Double tap sets it to cover all the text, so a 30-character link becomes
    // TextRange(0, 30).
    val (selection, setSelection) = remember { mutableStateOf(TextRange.Zero) }
    val (error, setError) = remember { mutableStateOf("") }
    val (busy, setBusy) = remember { mutableStateOf(false) }
    // Once an import succeeds, saved makes the title read as editing even if hasAccess(context)
    // would still report false.
    val (saved, setSaved) = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current
    // The title offers editing when either saved or hasAccess(context) is true, and adding
    // otherwise.
    val title =
        if (saved || com.cyberex.client.SubscriptionConfiguration.hasAccess(context)) {
            "Изменить подписку"
        } else {
            "Добавить подписку"
        }
    // Opening clears any stale error but keeps the input. Input is only emptied on cancel, dismiss
    // or success.
    SignalRow(
        title = title,
        subtitle = "Одна ссылка для всех подключений",
        icon = Icons.Outlined.Add,
        onClick = {
            setOpen(true)
            setError("")
        },
    )

    if (open) {
        // Back presses and outside taps do nothing while busy, so the dialog stays until import()
        // finishes.
        AlertDialog(
            onDismissRequest = { if (!busy) { setOpen(false); setInput("") } },
            confirmButton = {
                TextButton(
                    enabled = !busy && input.isNotBlank(),
                    onClick = {
                        val link = input.trim()
                        runCatching { com.cyberex.client.SubscriptionConfiguration.endpoint(link) }
                            .onFailure { error -> setError("Нужна полная HTTPS-ссылка подписки от администратора"); return@TextButton }
                        setBusy(true)
                        scope.launch {
                            // This is reached only after endpoint(link) did not throw. busy is
                            // already true, which disables both buttons during the call.
                            try {
                                // import() receives the trimmed link rather than the raw input.
                                com.cyberex.client.SubscriptionConfiguration.import(context, store, link)
                                setSaved(true)
                                setOpen(false)
                                setInput("")
                            } catch (error: Exception) {
                                // Cancellation, for example when this composable leaves the
                                // composition and its scope is cancelled, is rethrown rather than
                                // shown as an error.
                                if (error is CancellationException) throw error
                                // The status text from SubscriptionConfiguration is shown when it
                                // is not blank, and a generic Wi-Fi hint is shown otherwise.
                                setError(
                                    com.cyberex.client.SubscriptionConfiguration.status.value
                                        .ifBlank { "Не удалось сохранить подписку. Попробуйте через Wi-Fi." },
                                )
                            } finally {
                                // busy is reset in every outcome, including cancellation, so the
                                // controls cannot stay disabled.
                                setBusy(false)
                            }
                        }
                    },
                ) { Text("Сохранить") }
            },
            dismissButton = {
                TextButton(
                    enabled = !busy,
                    onClick =
                        {
                            setOpen(false)
                            setInput("")
                        },
                ) { Text("Отмена") }
            },
            title = { Text("Подключение одной ссылкой") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("Скопируйте ссылку, которую вам прислал администратор, и нажмите кнопку ниже.")
                    // A null or blank clipboard gives an empty input and an empty-clipboard
                    // message. A non-blank paste clears the error.
                    FilledTonalButton(
                        onClick = {
                            val pasted = clipboard.getText()?.text.orEmpty().trim()
                            setInput(pasted)
                            setError(if (pasted.isBlank()) "Буфер обмена пуст" else "")
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Вставить из буфера") }
                    // Each edit clears the error, so a message disappears as soon as the user
                    // changes the link.
                    OutlinedTextField(
                        value = TextFieldValue(input, selection),
                        onValueChange = {
                            setInput(it.text)
                            setSelection(it.selection)
                            setError("")
                        },
                        label = { Text("Ссылка подписки") },
                        maxLines = 2,
                        shape = RoundedCornerShape(12.dp),
                        modifier = Modifier.fillMaxWidth().selectAllOnDoubleTap{setSelection(TextRange(0, input.length))},
                    )
                    Text(
                        "Личные параметры загрузятся с сервера автоматически. Не передавайте подписку другим людям.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // An empty string means no error, so nothing is shown.
                    if (error.isNotEmpty()) {
                        Text(error, color = MaterialTheme.colorScheme.error)
                    }
                }
            },
        )
    }
}
