/*
 * Builds the info screen from two collapsible sections and a donation row. Each section's open
 * state is read from SettingsStore and written back to it. Links open through a shared helper that
 * ignores failures. The copy action puts the source link on the clipboard and shows a toast, and
 * the update action starts LegacyUpdater, whose status flow is shown beneath it. The private
 * composables below lay out section headers, action buttons, info lines and donation buttons.
 */
package com.cyberex.client.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cyberex.client.BuildConfig
import com.cyberex.client.CYBEREXColors
import com.cyberex.client.LegacyUpdater
import com.cyberex.client.R
import com.cyberex.client.SettingsStore
import com.cyberex.client.showRaisedToast
import com.cyberex.client.ui.components.CyberexScreen
import kotlinx.coroutines.launch
import com.cyberex.client.ui.ComposableSingletonsInfoTab as I

// Placeholder addresses for the project and donation links.
private const val SOURCE_URL = "https://github.example/service/android"
private const val YOOMONEY_URL = "https://yoomoney.example/to/service"
private const val CRYPTO_URL = "https://service.example/donate/crypto"

/** Project links, update check, the Quick Settings tile and donations; both sections remember whether they are open. */
@Composable
fun InfoTab(settingsStore: SettingsStore) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    // Both sections start collapsed until the store emits their saved state.
    val actionsExpanded by settingsStore.infoActionsExpanded.collectAsStateWithLifecycle(false)
    val projectExpanded by settingsStore.infoProjectExpanded.collectAsStateWithLifecycle(false)
    val updateStatus by LegacyUpdater.checkStatus.collectAsStateWithLifecycle()
    // runCatching drops any failure to start the activity, for example when no app handles the
    // link. The trailing Unit makes the lambda return Unit rather than the Result.
    val open = { url: String -> runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }; Unit }

    CyberexScreen(title = stringResource(R.string.nav_info)) {
        Column(Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Tapping the header only saves the new state. The section opens or closes once the
            // store flow emits that value back.
            InfoSection("Действия", actionsExpanded, { scope.launch { settingsStore.saveInfoActionsExpanded(it) } }) {
                InfoAction("Открыть GitHub", I.githubActionIcon) { open(SOURCE_URL) }
                InfoAction("Скопировать ссылку", I.copyLinkActionIcon) {
                    clipboard.setText(AnnotatedString(SOURCE_URL)); context.showRaisedToast("Ссылка скопирована")
                }
                InfoAction("Проверить обновления", I.checkUpdatesActionIcon) { LegacyUpdater.check(context, force = true, manual = true) }
                // The status line is hidden while the status text is blank.
                if (updateStatus.isNotBlank()) Text(updateStatus, style = MaterialTheme.typography.bodySmall)
                AddQuickTileButton()
            }
            InfoSection("О проекте", projectExpanded, { scope.launch { settingsStore.saveInfoProjectExpanded(it) } }) {
                InfoLine(I.sourceCodeLineIcon, "Открытый исходный код")
                InfoLine(I.developerLineIcon, "Разработка и поддержка — команда проекта")
                // This is the only info line given a click handler, so it is the only one that
                // responds to taps.
                InfoLine(I.githubLineIcon, "GitHub") { open(SOURCE_URL) }
                InfoLine(I.versionLineIcon, "Версия ${BuildConfig.VERSION_NAME}")
                InfoLine(I.aboutLineIcon, "VPN-клиент: AmneziaWG на Wi-Fi, VK-туннель в мобильной сети")
            }
            Text("Поддержать проект", style = MaterialTheme.typography.titleMedium)
            // Equal weights split the row evenly between the two donate buttons.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                DonateButton(ComposableSingletonsInfoComponents.yooMoneyButtonContent, Modifier.weight(1f)) { open(YOOMONEY_URL) }
                DonateButton(ComposableSingletonsInfoComponents.cryptoButtonContent, Modifier.weight(1f)) { open(CRYPTO_URL) }
            }
        }
    }
}

/**
 * The content is composed only while expanded, so a collapsed section holds none of its children.
 * The header icon's description names what a tap will do.
 */
@Composable
private fun InfoSection(title: String, expanded: Boolean, onExpandedChange: (Boolean) -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // clickable comes before padding, so the vertical padding is part of the tap area.
        Row(Modifier.fillMaxWidth().clickable { onExpandedChange(!expanded) }.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            Icon(if (expanded) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore, if (expanded) "Свернуть" else "Развернуть")
        }
        if (expanded) content()
    }
}

/**
 * The label takes the remaining width through weight, so the icon sits at the start of the button
 * rather than centered with the text.
 */
@Composable
private fun InfoAction(label: String, icon: @Composable () -> Unit, onClick: () -> Unit) =
    FilledTonalButton(onClick, Modifier.fillMaxWidth(), colors = ButtonDefaults.filledTonalButtonColors(containerColor = MaterialTheme.colorScheme.primaryContainer)) {
        icon(); Text(label, Modifier.padding(start = 8.dp).weight(1f))
    }

/**
 * then with an empty Modifier adds nothing, so lines without onClick get no click handling or
 * ripple.
 */
@Composable
private fun InfoLine(icon: @Composable () -> Unit, text: String, onClick: (() -> Unit)? = null) =
    Row(Modifier.fillMaxWidth().then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier).padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        icon(); Text(text, Modifier.padding(start = 12.dp), style = MaterialTheme.typography.bodyMedium)
    }

/**
 * content is handed to Button as its row content, and the donate color replaces the default
 * container color.
 */
@Composable
private fun DonateButton(content: @Composable RowScope.() -> Unit, modifier: Modifier, onClick: () -> Unit) =
    Button(onClick, modifier, colors = ButtonDefaults.buttonColors(containerColor = CYBEREXColors.donate), content = content)
