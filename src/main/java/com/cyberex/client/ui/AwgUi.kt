/*
 * Compose screen that shows the tunnel state published by AwgControlService and lets the user
 * connect, disconnect or import a configuration. The main button stops when a connection is busy
 * or running. Without a saved config it opens the paste dialog. Otherwise it gets VPN permission
 * through VpnService.prepare and starts the "awg" mode through ConnectionMode. A file import is
 * read on the IO dispatcher and passed to AwgProfile.save, and pasted text is saved from the
 * dialog. The main column and the dialog share the remembered hasConfig, showImport, rawConfig and
 * importError state.
 */
package com.cyberex.client.ui

import android.content.Context
import android.net.Uri
import android.net.VpnService
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cyberex.client.AwgControlService
import com.cyberex.client.AwgProfile
import com.cyberex.client.ConnectionMode
import com.cyberex.client.ui.components.CyberexScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream

/**
 * Экран подключения AmneziaWG: статус, запуск и остановка, импорт конфигурации из файла или ссылки.
 */
@Composable
fun AwgConnection(header: @Composable () -> Unit) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    // These flows are collected with the lifecycle, so the status text and every enabled flag
    // recompose whenever the service changes them.
    val running by AwgControlService.running.collectAsStateWithLifecycle()
    val busy by AwgControlService.busy.collectAsStateWithLifecycle()
    val statusText by AwgControlService.status.collectAsStateWithLifecycle()
    // This is read once when the screen enters composition. After that, this screen only ever sets
    // it to true, after a successful save.
    var hasConfig by remember { mutableStateOf(AwgProfile.saved(context) != null) }
    var showImport by remember { mutableStateOf(false) }
    var rawConfig by remember { mutableStateOf("") }
    // Both the main column and the dialog show this one message. A successful save clears it, and
    // so does editing the pasted text.
    var importError by remember { mutableStateOf<String?>(null) }

    // The result code is ignored. Permission is checked again with prepare, where null means
    // granted, so a refusal simply does nothing.
    val vpnPermission = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (VpnService.prepare(context) == null) startAwgConnection(context)
    }

    // The picker returns a null uri when the user cancels it.
    val fileImport = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            try {
                // The file is read off the main thread. A null stream becomes an error through
                // error(), and the catch below handles it.
                val text = withContext(Dispatchers.IO) {
                    context.contentResolver.openInputStream(uri)?.use { input ->
                        val buffer = ByteArrayOutputStream()
                        val chunk = ByteArray(4096)
                        // total is the running byte count. require throws once it passes 131072,
                        // so a 131072-byte file passes, but one more byte aborts the import before
                        // that chunk is buffered.
                        var total = 0
                        while (true) {
                            val read = input.read(chunk)
                            if (read < 0) break
                            total += read
                            // Не более 128 КБ
                            require(total <= 128 * 1024)
                            buffer.write(chunk, 0, read)
                        }
                        // The text is decoded only after the whole file is read, so a multibyte
                        // UTF-8 character split across two 4096-byte chunks still decodes
                        // correctly.
                        buffer.toString(Charsets.UTF_8.name())
                    } ?: error("Файл недоступен")
                }
                // This runs after withContext returns. Any exception thrown here or during the
                // read lands in the catch, and the saved state stays unchanged.
                AwgProfile.save(context, text)
                hasConfig = true
                importError = null
            } catch (e: Exception) {
                // Only the exception class name is shown, never its message.
                importError = "Не удалось импортировать конфигурацию (${e.javaClass.simpleName})"
            }
        }
    }

    CyberexScreen {
        header()
        Text("AmneziaWG", style = MaterialTheme.typography.headlineSmall)
        Text(statusText)
        Button(
            onClick = {
                when {
                    // Busy is checked before anything else, so a pending connection can be
                    // cancelled. Both cases use the same stop request.
                    busy || running -> ConnectionMode.requestStop(context)
                    !hasConfig -> showImport = true
                    else -> {
                        // prepare returns null when permission is already granted. Otherwise its
                        // intent is launched, and vpnPermission finishes the start.
                        val intent = VpnService.prepare(context)
                        if (intent == null) startAwgConnection(context) else vpnPermission.launch(intent)
                    }
                }
            },
            enabled = true,
            modifier = Modifier.fillMaxWidth().height(56.dp)
        ) { Text(if (busy) "Отменить подключение" else if (running) "Отключить" else "Подключить") }
        Text(
            if (hasConfig) "Конфигурация сохранена на устройстве в зашифрованном виде"
            else "Добавьте ссылку или файл .conf от администратора"
        )
        // Any MIME type can be picked. The content is only checked when AwgProfile.save runs.
        OutlinedButton(
            onClick = { fileImport.launch(arrayOf("*/*")) },
            enabled = !running && !busy
        ) { Text("Выбрать файл .conf") }
        // The text field is cleared before the dialog opens, so no leftover input shows up.
        TextButton(
            onClick = {
                rawConfig = ""
                showImport = true
            },
            enabled = !running && !busy
        ) { Text("Вставить ссылку AmneziaWG") }
        Text(
            "Правила сайтов и приложений доступны в настройках. Изменения применяются при следующем подключении.",
            style = MaterialTheme.typography.bodySmall
        )
        importError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }

    // The Save button is enabled only while nothing is running or busy and the field holds
    // non-blank text.
    if (showImport) AlertDialog(
        onDismissRequest = { showImport = false; rawConfig = "" },
        confirmButton = {
            TextButton(
                onClick = {
                    try {
                        // If save throws, the dialog stays open with the text kept, and the error
                        // appears under the field.
                        AwgProfile.save(context, rawConfig)
                        hasConfig = true
                        importError = null
                        rawConfig = ""
                        showImport = false
                    } catch (e: Exception) {
                        importError = "Некорректная конфигурация (${e.javaClass.simpleName})"
                    }
                },
                enabled = !running && !busy && rawConfig.isNotBlank()
            ) { Text("Сохранить") }
        },
        dismissButton = { TextButton(onClick = { showImport = false; rawConfig = "" }) { Text("Отмена") } },
        title = { Text("Импорт AmneziaWG") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Скопируйте персональную ссылку из Telegram и вставьте её ниже. Можно также вставить содержимое .conf.")
                // The clipboard text is trimmed. An empty clipboard becomes an empty string, which
                // shows an error and disables Save.
                FilledTonalButton(
                    onClick = {
                        rawConfig = clipboard.getText()?.text.orEmpty().trim()
                        importError = if (rawConfig.isBlank()) "Буфер обмена пуст" else null
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Вставить из буфера") }
                OutlinedTextField(
                    value = rawConfig,
                    onValueChange = { rawConfig = it; importError = null },
                    modifier = Modifier.fillMaxWidth().heightIn(max = 200.dp),
                    label = { Text("Ссылка или .conf") }
                )
                importError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        }
    )
}

/**
 * Both start paths end here: the direct one when permission is already held, and the one after the
 * permission activity.
 */
private fun startAwgConnection(context: Context) = ConnectionMode.start(context, "awg")
