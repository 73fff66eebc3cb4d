/*
 * Shows an update dialog driven by LegacyUpdater's flows and re-checks for updates on each return
 * to the foreground and once a connection is up. The tunnel and web GUI flows are used only to
 * time that extra check. No dialog appears while no release is published. A required update
 * removes every way to dismiss, leaving only download and install.
 */
package com.cyberex.client.ui

import android.content.Context
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cyberex.client.AwgControlService
import com.cyberex.client.LegacyUpdater
import com.cyberex.client.TunnelManager
import kotlinx.coroutines.delay
import org.json.JSONObject

@Composable
fun UpdatePrompt() {
    val context = LocalContext.current
    val release by LegacyUpdater.release.collectAsStateWithLifecycle()
    val progress by LegacyUpdater.progress.collectAsStateWithLifecycle()
    val message by LegacyUpdater.message.collectAsStateWithLifecycle()
    val ready by LegacyUpdater.ready.collectAsStateWithLifecycle()
    val requiredUpdate by LegacyUpdater.requiredUpdate.collectAsStateWithLifecycle()
    val tunnelActive by AwgControlService.running.collectAsStateWithLifecycle()
    val webGuiAttached by TunnelManager.vpnReady.collectAsStateWithLifecycle()
    val webGuiWorkers by TunnelManager.activeWorkers.collectAsStateWithLifecycle()
    // A web GUI session counts as active only when it is attached and also has at least one
    // worker.
    val webGuiActive = webGuiAttached && webGuiWorkers > 0
    val lifecycleOwner = LocalLifecycleOwner.current

    // Re-check for updates every time the screen comes back to the foreground.
    DisposableEffect(lifecycleOwner, context) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) LegacyUpdater.check(context)
        }
        // Adding the observer to a lifecycle that is already started replays ON_START, so a check
        // also runs on first composition.
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose or key change keeps a stale observer from firing extra
        // checks.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Once a connection is up, check again after a short delay.
    LaunchedEffect(tunnelActive, webGuiAttached, webGuiWorkers > 0) {
        if (tunnelActive || webGuiActive) {
            delay(16_000)
            LegacyUpdater.check(context)
        }
    }

    // Returns without drawing anything until a release is published.
    val info = release ?: return
    // Outside taps, the back button and the dismiss button are all disabled for a required update,
    // so the dialog can only be left by updating.
    AlertDialog(
        onDismissRequest = { if (!requiredUpdate) LegacyUpdater.dismiss(context) },
        title = {
            Text(if (requiredUpdate) "Необходимо обновление" else "Обновление ${info.optString("versionName")}")
        },
        text = {
            val warning = if (requiredUpdate) "Эта версия больше не совместима с сервисом. Установите обновление, чтобы продолжить.\n\n" else ""
            val notes = info.optString("notes").take(1200)
            val status = if (progress >= 0) "Загрузка: $progress%"
                        else message.ifBlank { "Скачать обновление внутри приложения? Установка потребует подтверждения Android." }
            Text(warning + notes + "\n\n" + status, modifier = Modifier
                .heightIn(max = 320.dp)
                .verticalScroll(rememberScrollState()))
        },
        confirmButton = {
            TextButton(
                onClick = { if (ready != null) LegacyUpdater.install(context) else LegacyUpdater.download(context, info) },
                enabled = progress < 0,
            ) {
                // A non-negative progress means a download is running, which also disables this
                // button.
                Text(if (ready != null) "Установить" else if (progress >= 0) "Скачивание…" else "Скачать")
            }
        },
        dismissButton = {
            if (!requiredUpdate) TextButton(onClick = { LegacyUpdater.dismiss(context) }) {
                // Both labels call dismiss, so during a download this cancels it.
                Text(if (progress >= 0) "Отменить загрузку" else "Позже")
            }
        },
        properties = DialogProperties(dismissOnBackPress = !requiredUpdate, dismissOnClickOutside = !requiredUpdate),
    )
}
