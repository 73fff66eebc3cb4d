/*
 * Collects deploy settings from SettingsStore and deploy state from DeployManager, copies the
 * editable text into local state once, and sends every user event through onAction. onAction
 * updates local state and then launches the matching store write in a coroutine. Install and
 * uninstall read the store afresh before calling DeployManager, while the panel link and the
 * dialogs read the snapshot from the latest composition. The dialog state holds the action whose
 * dialog is open. FieldsDialog hands edited values back in list order to the store save functions.
 * Nothing is drawn until the first settings snapshot arrives.
 */
package com.cyberex.client.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cyberex.client.DeployManager
import com.cyberex.client.R
import com.cyberex.client.SettingsStore
import com.cyberex.client.ui.components.CyberexScreen
import com.cyberex.client.ui.components.CyberexSettingRow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** Server setup: SSH access, ports and Docker choice, then install or uninstall through DeployManager. */
@Composable
fun DeployTab(settingsStore: SettingsStore) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // Starts as null until the store emits, which keeps the screen blank through the early return
    // below.
    val settings by settingsStore.deploySettingsSnapshot.collectAsStateWithLifecycle(null)
    val deploying by DeployManager.isDeploying.collectAsStateWithLifecycle()
    val progress by DeployManager.progress.collectAsStateWithLifecycle()
    val output by DeployManager.output.collectAsStateWithLifecycle()
    // After the first load, the text fields are owned by this local state, and the store only
    // receives copies of what is typed. The port defaults here show only until the port effect
    // below copies the stored values.
    var host by remember { mutableStateOf("") }
    var login by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var sshPort by remember { mutableStateOf("22") }
    var webPort by remember { mutableStateOf("46002") }
    var peerPort by remember { mutableStateOf("46000") }
    // Guards the one-time copy of host, login and password, so later emissions from the store do
    // not overwrite what the user is typing.
    var loaded by remember { mutableStateOf(false) }
    // Holds the action whose dialog is open, or null. It is set only by the four dialog actions in
    // onAction and cleared by their dismiss callbacks.
    var dialog by remember { mutableStateOf<DeployAction?>(null) }
    // The key flips from false to true when settings first arrive, so the body runs then. If
    // settings went null and came back, loaded stops a second copy.
    LaunchedEffect(settings != null) {
        settings?.takeIf { !loaded }?.let { host = it.ip; login = it.login; password = it.password; loaded = true }
    }
    // Turning manual ports off resets the stored ports, so the fields follow the store here.
    LaunchedEffect(settings?.manualPortsEnabled) {
        // On the first snapshot the key also changes, from null to a value, so the port fields
        // load then as well. The web and peer ports are converted to text, while the SSH port is
        // copied as it is stored.
        settings?.let { sshPort = it.sshPort; webPort = it.manualWebPort.toString(); peerPort = it.manualPeerPort.toString() }
    }
    // Below this point snapshot is non-null. It is the store value at this composition and may lag
    // behind saves launched a moment ago.
    val snapshot = settings ?: return

    // The SSH login is trimmed and the SSH password is stored as typed. Callers pass the panel
    // values: either the stored ones, to keep them, or new ones from the panel dialog.
    fun saveCredentials(webLogin: String, webPassword: String, mainPassword: String) =
        scope.launch { settingsStore.saveDeployCredentials(snapshot.activeProfile, login.trim(), password, webLogin, webPassword, mainPassword) }

    // Every control on the screen calls this, so each edit updates local state first and then
    // launches its store write.
    fun onAction(action: DeployAction) {
        // A port field that does not parse as an integer falls back to the stored port. For
        // example, clearing a panel port field whose stored value is 46002 keeps 46002 in the
        // store while the field shows empty. The SSH port is saved as raw text.
        val savePorts = { scope.launch { settingsStore.savePorts(snapshot.activeProfile, peerPort.toIntOrNull() ?: snapshot.manualPeerPort, webPort.toIntOrNull() ?: snapshot.manualWebPort, sshPort) } }
        // The host field keeps the text untrimmed, but the store gets it trimmed. Login and
        // password changes resave the stored panel credentials unchanged alongside the new SSH
        // value.
        when (action) {
            is DeployAction.HostChanged -> { host = action.value; scope.launch { settingsStore.saveDeploy(snapshot.activeProfile, action.value.trim()) } }
            is DeployAction.LoginChanged -> { login = action.value; saveCredentials(snapshot.webLogin, snapshot.webPassword, snapshot.newStaticPassword) }
            is DeployAction.PasswordChanged -> { password = action.value; saveCredentials(snapshot.webLogin, snapshot.webPassword, snapshot.newStaticPassword) }
            is DeployAction.SshPortChanged -> { sshPort = action.value; savePorts() }
            is DeployAction.WebPortChanged -> { webPort = action.value; savePorts() }
            is DeployAction.PeerPortChanged -> { peerPort = action.value; savePorts() }
            is DeployAction.ManualPortsChanged -> scope.launch { saveManualPortsEnabled(settingsStore, action) }
            is DeployAction.SshKeysModeChanged -> scope.launch { saveSshKeysMode(settingsStore, action) }
            is DeployAction.DockerInstallChanged -> scope.launch { saveDockerInstall(settingsStore, action) }
            // These actions only open a dialog, and the when after the screen picks which dialog
            // to draw from this value.
            DeployAction.EditSshKeys, DeployAction.EditAuthorization, DeployAction.PanelInfo, DeployAction.DockerInfo -> dialog = action
            DeployAction.Install, DeployAction.Uninstall -> scope.launch {
                // Reads the store's current value instead of snapshot, so the action uses the
                // settings as stored at tap time.
                val current = settingsStore.deploySettingsSnapshot.first()
                when {
                    // A blank IP stops both actions with a snackbar. Only install receives the
                    // context.
                    current.ip.isBlank() -> showNeedServerIpSnackbar(snackbar)
                    action == DeployAction.Install -> showInstallMessage(snackbar, DeployManager.install(context, current))
                    else -> showUninstallMessage(snackbar, DeployManager.uninstall(current))
                }
            }
            DeployAction.OpenControlPanel -> scope.launch {
                if (snapshot.ip.isBlank()) showNeedServerIpSnackbar(snackbar)
                else runCatching {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://${snapshot.ip}:${snapshot.manualWebPort}/")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }.onFailure { showPanelOpenFailedSnackbar(snackbar) }
            }
        }
    }

    CyberexScreen(title = stringResource(R.string.nav_deploy)) {
        Column(Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // While a deploy runs, the text fields and the keys, panel-access, install and
            // uninstall buttons are disabled. The switch rows, the Docker info button, and the
            // open-panel and panel-data buttons take no enabled argument.
            val editable = !deploying
            OutlinedTextField(host, { onAction(DeployAction.HostChanged(it)) }, Modifier.fillMaxWidth(), editable, label = { Text("IP сервера") }, singleLine = true)
            OutlinedTextField(login, { onAction(DeployAction.LoginChanged(it)) }, Modifier.fillMaxWidth(), editable, label = { Text("Логин SSH") }, placeholder = { Text("root") }, singleLine = true)
            CyberexSettingRow("Вход по ключу SSH", snapshot.sshKeysMode, { onAction(DeployAction.SshKeysModeChanged(it)) })
            // In key mode a button that opens the key dialog replaces the password field. The
            // stored password is kept but cannot be edited here.
            if (snapshot.sshKeysMode) OutlinedButton({ onAction(DeployAction.EditSshKeys) }, Modifier.fillMaxWidth(), editable) { Text("Ключи SSH") }
            else OutlinedTextField(password, { onAction(DeployAction.PasswordChanged(it)) }, Modifier.fillMaxWidth(), editable, label = { Text("Пароль SSH") }, visualTransformation = PasswordVisualTransformation(), singleLine = true)
            CyberexSettingRow("Свои порты", snapshot.manualPortsEnabled, { onAction(DeployAction.ManualPortsChanged(it)) })
            // The port fields appear only while manual ports are on. Their text comes from local
            // state, which the port effect above refreshes when this switch changes.
            if (snapshot.manualPortsEnabled) {
                OutlinedTextField(sshPort, { onAction(DeployAction.SshPortChanged(it)) }, Modifier.fillMaxWidth(), editable, label = { Text("Порт SSH") }, singleLine = true)
                OutlinedTextField(webPort, { onAction(DeployAction.WebPortChanged(it)) }, Modifier.fillMaxWidth(), editable, label = { Text("Порт панели") }, singleLine = true)
                OutlinedTextField(peerPort, { onAction(DeployAction.PeerPortChanged(it)) }, Modifier.fillMaxWidth(), editable, label = { Text("Порт PEER") }, singleLine = true)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                CyberexSettingRow("Установка через Docker", snapshot.dockerInstall, { onAction(DeployAction.DockerInstallChanged(it)) }, Modifier.weight(1f))
                IconButton({ onAction(DeployAction.DockerInfo) }) { Icon(Icons.Outlined.Info, "О Docker") }
            }
            OutlinedButton({ onAction(DeployAction.EditAuthorization) }, Modifier.fillMaxWidth(), editable) { Text("Доступ к панели") }
            Button({ onAction(DeployAction.Install) }, Modifier.fillMaxWidth(), editable) { Text("Установить сервер") }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton({ onAction(DeployAction.OpenControlPanel) }, Modifier.weight(1f)) { Text("Открыть панель") }
                OutlinedButton({ onAction(DeployAction.PanelInfo) }, Modifier.weight(1f)) { Text("Данные панели") }
            }
            TextButton({ onAction(DeployAction.Uninstall) }, Modifier.fillMaxWidth(), editable) { Text("Удалить сервер", color = MaterialTheme.colorScheme.error) }
            // Passing progress as a lambda lets the indicator read it when drawing. The bar shows
            // only while deploying, but the output lines below stay after it ends.
            if (deploying) LinearProgressIndicator({ progress }, Modifier.fillMaxWidth())
            // Every output line is composed inside the scrolling column and colored by its level:
            // LOG muted, OK primary, ERR error.
            output.forEach { line ->
                val color = when (line.level) {
                    DeployOutputLevel.LOG -> MaterialTheme.colorScheme.onSurfaceVariant
                    DeployOutputLevel.OK -> MaterialTheme.colorScheme.primary
                    DeployOutputLevel.ERR -> MaterialTheme.colorScheme.error
                }
                Text(line.message, color = color, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
            }
        }
        SnackbarHost(snackbar)
    }
    // open is a local copy of dialog for the comparisons below. When dialog is null or holds any
    // other action, nothing is drawn.
    when (val open = dialog) {
        // The order of the three pairs fixes the indexes read on save: 0 is the private key, 1 the
        // passphrase and 2 the certificate.
        DeployAction.EditSshKeys -> FieldsDialog("Ключи SSH", listOf("Закрытый ключ" to snapshot.sshPrivateKey, "Пароль ключа" to snapshot.sshKeyPassphrase, "Сертификат" to snapshot.sshCertificate), { dialog = null }) {
            scope.launch { saveSshKeys(settingsStore, it[0], it[1], it[2]) }
        }
        DeployAction.EditAuthorization -> FieldsDialog("Доступ к панели", listOf("Логин панели" to snapshot.webLogin, "Пароль панели" to snapshot.webPassword, "Пароль подключения" to snapshot.newStaticPassword), { dialog = null }) {
            // Only the panel login is trimmed. Both passwords are saved as typed, together with
            // the current SSH login and password from local state.
            saveCredentials(it[0].trim(), it[1], it[2])
        }
        // One dialog serves both info actions. The panel text shows the word IP when no address is
        // stored and uses the same stored web port as the open-panel action.
        DeployAction.PanelInfo, DeployAction.DockerInfo -> AlertDialog(
            onDismissRequest = { dialog = null },
            confirmButton = { TextButton({ dialog = null }) { Text("Понятно") } },
            title = { Text(if (open == DeployAction.DockerInfo) "Docker" else "Панель управления") },
            text = {
                Text(
                    if (open == DeployAction.DockerInfo) "Сервер запускается в контейнере Docker; Docker ставится на сервер, если его там нет."
                    else "Адрес: https://${snapshot.ip.ifBlank { "IP" }}:${snapshot.manualWebPort}/\nЛогин: ${snapshot.webLogin}"
                )
            },
        )
        else -> Unit
    }
}

/** A dialog that edits a few text values and hands them back in the same order on save. */
@Composable
private fun FieldsDialog(title: String, fields: List<Pair<String, String>>, onDismiss: () -> Unit, onSave: (List<String>) -> Unit) {
    // remember has no key, so the fields copy their starting values only when the dialog enters
    // composition. Closing removes it, so reopening reads the values afresh.
    val values = remember { fields.map { mutableStateOf(it.second) } }
    // Save passes the values in the same order as fields and then closes, so each caller's index
    // mapping must match its own list.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton({ onSave(values.map { it.value }); onDismiss() }) { Text("Сохранить") } },
        dismissButton = { TextButton(onDismiss) { Text("Отмена") } },
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // maxLines of 4 lets multi-line text such as a key show several lines inside the
                // field.
                fields.forEachIndexed { i, (label, _) -> OutlinedTextField(values[i].value, { values[i].value = it }, label = { Text(label) }, maxLines = 4) }
            }
        },
    )
}
