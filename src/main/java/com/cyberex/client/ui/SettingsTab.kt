/*
 * Builds the tunnel settings page from SettingsStore flows and local Compose state, and writes
 * each change back through the store. The text fields are loaded once from the store. Each field
 * saves through its own job, which the next keystroke cancels; the peer and port saves wait 300 ms
 * first, so only the last edit in a burst is written. Risky choices (auto VK login, TCP/TLS
 * transport) go through requestWithRisk, which parks the change in a pending lambda until
 * RiskDialog runs or drops it.
 */
package com.cyberex.client.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cyberex.client.ConnectionTools
import com.cyberex.client.R
import com.cyberex.client.SettingsStore
import com.cyberex.client.WorkerCountPolicy
import com.cyberex.client.shouldConfirmTcpTransport
import com.cyberex.client.ui.components.CyberexScreen
import com.cyberex.client.ui.components.CyberexSegmentedControl
import com.cyberex.client.vkAuthModeForHashMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import com.cyberex.client.ui.ComposableSingletonsSettingsTab as S

/** Tunnel settings: link or own server, VK modes, TURN transport, workers and obfuscation; the tunnel reads them at its next start. */
@Composable
fun SettingsTab(settingsStore: SettingsStore, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val linkMode by settingsStore.cyberexLinkMode.collectAsStateWithLifecycle(true)
    val manualPorts by settingsStore.manualPortsEnabled.collectAsStateWithLifecycle(false)
    val hashMode by settingsStore.vkHashMode.collectAsStateWithLifecycle(null)
    val obfsMode by settingsStore.obfsMode.collectAsStateWithLifecycle("video")
    val extraWorkers by settingsStore.extraWorkers.collectAsStateWithLifecycle(false)
    val accessToken by settingsStore.vkAccessToken.collectAsStateWithLifecycle("")
    // Kept as State rather than unwrapped with by, because the request helpers read .value at the
    // moment of a click, not at composition.
    val autoJsRiskAcknowledged = settingsStore.autoJsRiskAcknowledged.collectAsStateWithLifecycle(false)
    val tcpRiskAcknowledged = settingsStore.tcpTransportRiskAcknowledged.collectAsStateWithLifecycle(false)
    // Auth mode and transport are local states fed by the collectors below. The request helpers
    // write them directly, so the selection moves before the store save finishes.
    val vkAuthMode = remember { mutableStateOf("vkcalls") }
    val turnTransport = remember { mutableStateOf("udp") }
    val linkText = remember { mutableStateOf("") }
    var peer by remember { mutableStateOf("") }
    var peerPort by remember { mutableStateOf("") }
    // Workers start at 18 until the LaunchedEffect below loads workersPerHash; the control works
    // in Float.
    var workers by remember { mutableStateOf(18f) }
    val pendingAutoJs = remember { mutableStateOf<(() -> Unit)?>(null) }
    val showAutoJsRisk = remember { mutableStateOf(false) }
    val pendingTcp = remember { mutableStateOf<(() -> Unit)?>(null) }
    val showTcpRisk = remember { mutableStateOf(false) }
    var info by remember { mutableStateOf<Pair<String, String>?>(null) }
    // Each debounced field has its own job, so a keystroke in one field never cancels another
    // field's save.
    val peerSaveJob = remember { mutableStateOf<Job?>(null) }
    val linkSaveJob = remember { mutableStateOf<Job?>(null) }
    val peerPortSaveJob = remember { mutableStateOf<Job?>(null) }
    // Built once with remember, so the controls get the same callback object on every
    // recomposition.
    val requestHash = remember { RequestHashModeFunction(vkAuthMode, autoJsRiskAcknowledged, scope, settingsStore, pendingAutoJs, showAutoJsRisk) }
    val requestVkAuth = remember { RequestVkAuthModeFunction(vkAuthMode, autoJsRiskAcknowledged, scope, settingsStore, pendingAutoJs, showAutoJsRisk) }
    val requestTransport = remember { RequestTurnTransportFunction(turnTransport, tcpRiskAcknowledged, scope, settingsStore, pendingTcp, showTcpRisk) }

    // Reads each value once, so later store changes don't overwrite what the user is typing. The
    // port is shown as text and the worker count as a Float.
    LaunchedEffect(settingsStore) {
        linkText.value = settingsStore.cyberexLink.first(); peer = settingsStore.peer.first()
        peerPort = settingsStore.serverPeerPort.first().toString(); workers = settingsStore.workersPerHash.first().toFloat()
    }
    // Unlike the text fields, auth mode and transport follow the store for as long as the page is
    // shown.
    LaunchedEffect(settingsStore) { settingsStore.vkAuthMode.collect { vkAuthMode.value = it } }
    LaunchedEffect(settingsStore) { settingsStore.turnTransport.collect { turnTransport.value = it } }
    // SaveJobDisposer is the effect's result, so it is what runs with the three save-job holders
    // when the page leaves composition.
    DisposableEffect(Unit) { SaveJobDisposer(peerSaveJob, linkSaveJob, peerPortSaveJob) }
    // Cancels the field's previous save before launching the next. With the 300 ms delay inside
    // the block, typing "abc" quickly launches three jobs, but only the last one gets past its
    // delay and writes.
    fun debounce(job: MutableState<Job?>, block: suspend () -> Unit) {
        job.value?.cancel(); job.value = scope.launch { block() }
    }

    LegacySettingsPage(stringResource(R.string.nav_tunnel), onBack) {
        // Both sources stay editable; the tag marks the one the tunnel uses.
        SourceOption("По ссылке", linkMode) { scope.launch { settingsStore.saveCyberexLinkMode(true) } }
        // The link is trimmed on every change, so leading or trailing spaces can't be typed or
        // pasted in.
        OutlinedTextField(linkText.value, { linkText.value = it.trim(); debounce(linkSaveJob) { saveCyberexLinkAfterDelay(settingsStore, linkText) } },
            Modifier.fillMaxWidth(), label = S.linkLabel, placeholder = S.linkPlaceholder, maxLines = 3)
        SourceOption("Свой сервер", !linkMode) { scope.launch { settingsStore.saveCyberexLinkMode(false) } }
        OutlinedTextField(peer, { value ->
            peer = value.trim()
            debounce(peerSaveJob) {
                delay(300)
                // save takes the whole server record, so every other field is read fresh from the
                // store and only the peer changes. peer is read when the delay ends, so the latest
                // text is saved.
                with(settingsStore) { save(peer, vkHashes.first(), secondaryVkHash.first(), workersPerHash.first(), protocol.first(), listenPort.first(), sni.first(), noDns.first()) }
            }
        }, Modifier.fillMaxWidth(), label = if (manualPorts) S.serverWithoutPortLabel else S.serverLabel,
            placeholder = if (manualPorts) S.serverWithoutPortPlaceholder else S.serverPlaceholder, singleLine = true)
        // The port field appears only with manual ports on; in that mode the server field asks for
        // a host without a port.
        if (manualPorts) OutlinedTextField(peerPort, { value ->
            peerPort = value.filter(Char::isDigit)
            debounce(peerPortSaveJob) { delay(300); peerPort.toIntOrNull()?.let { settingsStore.saveServerPeerPort(it) } }
        }, Modifier.fillMaxWidth(), label = S.peerPortLabel, placeholder = S.peerPortPlaceholder, singleLine = true)

        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Звонки VK", Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
            IconButton({ info = "Звонки VK" to "«Свои» — звонки из ссылки или списка. «Автозвонки» — приложение само создаёт звонки в аккаунте VK." }) {
                Icon(Icons.Outlined.Info, "О звонках VK")
            }
        }
        // Any hash mode other than "auto", including null before the store loads, shows as
        // "manual".
        CyberexSegmentedControl(listOf("manual" to "Свои", "auto" to "Автозвонки"), if (hashMode == "auto") "auto" else "manual", requestHash)
        Text("Вход VK", style = MaterialTheme.typography.titleSmall)
        AuthOption("Без входа", "vkcalls", vkAuthMode.value, null, requestVkAuth)
        AuthOption("Аккаунт VK", "legacy", vkAuthMode.value, S.accountLoginTag, requestVkAuth)
        AuthOption("Автовход", "auto_js", vkAuthMode.value, S.autoLoginTag, requestVkAuth)
        if (accessToken.isNotBlank()) TextButton({ scope.launch { clearVkAccessToken(settingsStore) } }) { Text("Выйти из аккаунта VK") }

        Text("Транспорт TURN", style = MaterialTheme.typography.titleSmall)
        CyberexSegmentedControl(listOf("udp" to "UDP", "tcp_tls" to "TCP/TLS"), turnTransport.value, requestTransport)
        // The maximum depends on the extra-workers setting. A value is saved only when it differs
        // from the current one, so repeated callbacks at the same position launch no saves.
        TunnelWorkersControl(workers, WorkerCountPolicy.defaultMaximum(extraWorkers).toFloat(), true, { value ->
            if (value != workers) { workers = value; scope.launch { saveWorkersPerHash(settingsStore, value) } }
        }) { info = "Потоки" to "Число параллельных потоков на каждый звонок VK. Больше потоков — выше скорость и нагрузка." }
        Text("Маскировка", style = MaterialTheme.typography.titleSmall)
        CyberexSegmentedControl(listOf("video" to "Видеозвонок", "none" to "Выкл."), obfsMode, { mode -> scope.launch { saveObfsMode(settingsStore, mode) } })
        ConnectionCheckButton(settingsStore)
    }

    // Each dialog is drawn only while its show flag is set. The pending lambda it runs was stored
    // by requestWithRisk.
    if (showAutoJsRisk.value) RiskDialog(
        "Автовход VK", "Приложение само входит в аккаунт VK и создаёт звонки. VK может ограничить такой аккаунт.",
        pendingAutoJs, showAutoJsRisk,
    ) { scope.launch { settingsStore.saveAutoJsRiskAcknowledged(true) } }
    if (showTcpRisk.value) RiskDialog(
        "TURN через TCP/TLS", "TCP/TLS медленнее UDP и нужен только там, где UDP заблокирован.",
        pendingTcp, showTcpRisk,
    ) { scope.launch { saveTcpRiskAcknowledgement(settingsStore) } }
    info?.let { (title, text) -> HashModeInfoDialog(title, text) { info = null } }
}

/**
 * Shared by the three request helpers: an unacknowledged risky choice waits in [pending] behind
 * the risk dialog; anything else applies at once.
 */
private fun requestWithRisk(risky: Boolean, pending: MutableState<(() -> Unit)?>, showDialog: MutableState<Boolean>, apply: () -> Unit) {
    // When risky, apply does not run now. It is stored and the dialog is shown; later, only
    // RiskDialog's buttons run it.
    if (risky) { pending.value = apply; showDialog.value = true } else apply()
}

/** Picks a VK hash mode; auto calls move the auth mode to "auto_js", which needs the risk warning once. */
fun requestHashMode(
    vkAuthMode: MutableState<String>, autoJsRiskAcknowledged: State<Boolean>, scope: CoroutineScope, settingsStore: SettingsStore,
    pendingAutoJsSelection: MutableState<(() -> Unit)?>, showAutoJsRiskDialog: MutableState<Boolean>, mode: String,
) {
    // The risk check below runs on the auth mode that vkAuthModeForHashMode derives from the
    // chosen hash mode and the current auth mode.
    val authMode = vkAuthModeForHashMode(mode, vkAuthMode.value)
    // The warning appears only when moving into "auto_js" from another mode without an
    // acknowledgement; choosing it again while already on auto_js never asks.
    requestWithRisk(authMode == "auto_js" && vkAuthMode.value != "auto_js" && !autoJsRiskAcknowledged.value, pendingAutoJsSelection, showAutoJsRiskDialog) {
        // Local state changes at once, while the store write runs in the page scope and is not
        // awaited.
        vkAuthMode.value = authMode
        scope.launch { settingsStore.saveVkHashMode(mode) }
    }
}

/** Picks the VK auth mode; "auto_js" needs the risk warning once. */
fun requestVkAuthMode(
    vkAuthMode: MutableState<String>, autoJsRiskAcknowledged: State<Boolean>, scope: CoroutineScope, settingsStore: SettingsStore,
    pendingAutoJsSelection: MutableState<(() -> Unit)?>, showAutoJsRiskDialog: MutableState<Boolean>, mode: String,
) {
    // Same rule as for hash mode, but applied to the mode picked directly, so "legacy" and
    // "vkcalls" always apply at once.
    requestWithRisk(mode == "auto_js" && vkAuthMode.value != "auto_js" && !autoJsRiskAcknowledged.value, pendingAutoJsSelection, showAutoJsRiskDialog) {
        vkAuthMode.value = mode
        scope.launch { settingsStore.saveVkAuthMode(mode) }
    }
}

/**
 * Picks the TURN transport. shouldConfirmTcpTransport uses the current mode, the new mode and the
 * acknowledgement to decide whether the TCP risk dialog comes first.
 */
fun requestTurnTransport(
    turnTransport: MutableState<String>, tcpTransportRiskAcknowledged: State<Boolean>, scope: CoroutineScope, settingsStore: SettingsStore,
    pendingTcpTransportSelection: MutableState<(() -> Unit)?>, showTcpTransportRiskDialog: MutableState<Boolean>, mode: String,
) {
    requestWithRisk(shouldConfirmTcpTransport(turnTransport.value, mode, tcpTransportRiskAcknowledged.value), pendingTcpTransportSelection, showTcpTransportRiskDialog) {
        turnTransport.value = mode
        scope.launch { settingsStore.saveTurnTransport(mode) }
    }
}

/** A page under the settings menu: the "← Настройки" back button above its own scrolling column. */
@Composable
private fun LegacySettingsPage(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) = CyberexScreen(title) {
    // The back button sits above the scrolling column, so it stays visible while the settings
    // scroll.
    TextButton(onBack, content = ComposableSingletonsLegacySettingsPage.backToSettingsLabel)
    // weight(1f) gives the column the height left in CyberexScreen's non-scrolling column, so the
    // content scrolls inside that space.
    Column(Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(12.dp), content = content)
}

/**
 * Pill-shaped label beside an option; RoundedCornerShape(50) rounds each end by half the height.
 * TagColors, built from the secondary container pair, supplies the background, text and border.
 */
@Composable
private fun Tag(content: @Composable RowScope.() -> Unit) {
    val colors = TagColors(MaterialTheme.colorScheme.secondaryContainer, MaterialTheme.colorScheme.onSecondaryContainer)
    Surface(shape = RoundedCornerShape(50), color = colors.background, contentColor = colors.text, border = BorderStroke(1.dp, colors.border)) {
        Row(Modifier.padding(horizontal = 8.dp, vertical = 2.dp), content = content)
    }
}

/**
 * The whole row is selectable and carries the radio role. The RadioButton gets a null onClick, so
 * only the row handles a click.
 */
@Composable
private fun OptionRow(label: String, selected: Boolean, tag: (@Composable RowScope.() -> Unit)?, onClick: () -> Unit) =
    Row(Modifier.fillMaxWidth().selectable(selected, role = Role.RadioButton, onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected, null)
        Text(label, Modifier.padding(horizontal = 8.dp))
        tag?.let { Tag(it) }
    }

/**
 * Only the selected source gets the active tag; otherwise takeIf yields null and OptionRow draws
 * no tag.
 */
@Composable
private fun SourceOption(label: String, selected: Boolean, onClick: () -> Unit) =
    OptionRow(label, selected, S.activeTag.takeIf { selected }, onClick)

/**
 * Selected when its mode equals the current auth mode. Clicks go through request, so a risky mode
 * may wait behind the dialog.
 */
@Composable
private fun AuthOption(label: String, mode: String, current: String, tag: (@Composable RowScope.() -> Unit)?, request: (String) -> Unit) =
    OptionRow(label, mode == current, tag) { request(mode) }

/** Risk warning: both buttons go on with the waiting choice, "Не напоминать" also stores the acknowledgement. */
@Composable
private fun RiskDialog(title: String, text: String, pending: MutableState<(() -> Unit)?>, show: MutableState<Boolean>, acknowledge: () -> Unit) {
    // close clears both the flag and the pending action. A back press or outside tap therefore
    // drops the change without applying it.
    val close = { show.value = false; pending.value = null }
    // proceed runs the waiting change before closing; when nothing is pending it only closes.
    val proceed = { pending.value?.invoke(); close() }
    AlertDialog(
        onDismissRequest = close,
        confirmButton = { TextButton(proceed, content = ComposableSingletonsAutoVkRiskDialog.understoodLabel) },
        dismissButton = { TextButton({ acknowledge(); proceed() }, content = ComposableSingletonsAutoVkRiskDialog.dontRemindLabel) },
        title = { Text(title) },
        text = { Text(text) },
    )
}

@Composable
private fun HashModeInfoDialog(title: String, text: String, onDismiss: () -> Unit) = AlertDialog(
    onDismissRequest = onDismiss,
    confirmButton = { TextButton(onDismiss, content = ComposableSingletonsHashModeInfoDialog.understoodLabel) },
    title = { Text(title) },
    text = { Text(text) },
)

/** Runs ConnectionTools.check for the VK tunnel settings and shows its report. */
@Composable
private fun ConnectionCheckButton(settingsStore: SettingsStore) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var checking by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<String?>(null) }
    // checking disables the button while a check runs. finally resets it even when check throws or
    // the scope is cancelled, so the label can't stay on "Проверка…".
    OutlinedButton({
        checking = true
        scope.launch { try { result = ConnectionTools.check(context, settingsStore, false) } finally { checking = false } }
    }, Modifier.fillMaxWidth(), !checking) { Text(if (checking) "Проверка…" else "Проверить подключение") }
    // A non-null report opens the dialog, and closing it sets result back to null.
    result?.let {
        AlertDialog(
            onDismissRequest = { result = null },
            confirmButton = { TextButton({ result = null }, content = ComposableSingletonsConnectionCheckButton.understoodLabel) },
            title = ComposableSingletonsConnectionCheckButton.connectionCheckTitle,
            text = { Text(it) },
        )
    }
}
