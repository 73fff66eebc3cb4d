/*
 * Builds the diagnostics screen: a logging switch above a terminal-styled panel that shows the
 * shared tunnel log. Turning the switch applies the setting to TunnelManager at once and saves it
 * through SettingsStore in a coroutine. LogsTerminal reads TunnelManager.logs directly and shows
 * either an empty state or a keyed lazy list. While DeployManager reports a deploy, it scrolls to
 * the latest deploy line. Buttons laid over the panel copy a support report to the clipboard or
 * clear the log.
 */
package com.cyberex.client.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Terminal
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cyberex.client.ConnectionTools
import com.cyberex.client.DeployManager
import com.cyberex.client.R
import com.cyberex.client.SettingsStore
import com.cyberex.client.TunnelManager
import com.cyberex.client.showRaisedToast
import com.cyberex.client.ui.components.CyberexEmptyState
import com.cyberex.client.ui.components.CyberexScreen
import com.cyberex.client.ui.components.CyberexSettingRow
import com.cyberex.client.ui.design.CyberexShapes
import com.cyberex.client.ui.design.CyberexSpacing
import com.cyberex.client.ui.design.CyberexTheme
import com.cyberex.client.ui.design.CyberexTypography
import kotlinx.coroutines.launch

@Composable
fun LogsTab(settingsStore: SettingsStore) {
    // Until the stored value arrives, the switch shows as on because of the initial value of true.
    val loggingEnabled by settingsStore.loggingEnabled.collectAsStateWithLifecycle(initialValue = true)
    // The scope belongs to this composition, so a pending save is cancelled if the screen leaves
    // composition.
    val scope = rememberCoroutineScope()
    CyberexScreen(title = "Диагностика") {
        AppSectionCard(
            contentPadding = PaddingValues(horizontal = CyberexSpacing.Md, vertical = CyberexSpacing.Xs),
            verticalArrangement = Arrangement.spacedBy(CyberexSpacing.None),
        ) {
            // TunnelManager is updated synchronously before the save is launched, so logging
            // changes straight away even if persisting is later cancelled.
            CyberexSettingRow(
                title = stringResource(R.string.logs_enabled),
                checked = loggingEnabled,
                onCheckedChange = { enabled ->
                    TunnelManager.setLoggingEnabled(enabled)
                    scope.launch { settingsStore.saveLoggingEnabled(enabled) }
                },
            )
        }
        // The weight makes the terminal fill the height left below the settings card instead of
        // sizing to its content.
        Surface(
            shape = CyberexShapes.Card,
            color = CyberexTheme.extendedColors.terminalBackground,
            contentColor = CyberexTheme.extendedColors.terminalText,
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
        ) {
            LogsTerminal(settingsStore)
        }
    }
}

@Composable
private fun LogsTerminal(store: SettingsStore) {
    val context = LocalContext.current
    // The list is read on every composition; its size and entry keys drive the scroll effect and
    // the item list below.
    val logs = TunnelManager.logs
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val copiedMessage = stringResource(R.string.logs_copied)
    val isDeploying by DeployManager.isDeploying.collectAsStateWithLifecycle()
    
    // While deploying, scroll to the latest deploy status line
    LaunchedEffect(logs.size, isDeploying) {
        // The effect restarts whenever the entry count or the deploy flag changes, but it only
        // acts while deploying, so otherwise the list stays where the user scrolled it.
        if (isDeploying) {
            // With ten entries whose keys at indexes 3 and 7 start with "deploy_", this gives 7
            // and the list scrolls there; with no match it gives -1 and nothing scrolls.
            val lastDeployIndex = logs.indexOfLast { it.key.startsWith("deploy_") }
            if (lastDeployIndex >= 0) {
                listState.animateScrollToItem(lastDeployIndex)
            }
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        if (logs.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                CyberexEmptyState(
                    title = stringResource(R.string.logs_empty_title),
                    icon = Icons.Outlined.Terminal,
                    contentColor = CyberexTheme.extendedColors.terminalText,
                    secondaryContentColor = CyberexTheme.extendedColors.terminalMuted,
                    modifier = Modifier.padding(CyberexSpacing.Md),
                )
            }
        } else {
            LazyColumn(
                state = listState,
                contentPadding = PaddingValues(start = CyberexSpacing.Md, top = CyberexSpacing.Md, end = CyberexSpacing.Md, bottom = 64.dp),
                verticalArrangement = Arrangement.spacedBy(CyberexSpacing.Xs),
                modifier = Modifier.fillMaxSize(),
            ) {
                // Keys give each row a stable identity across updates, so every entry key must be
                // unique or LazyColumn throws; the single content type lets all rows reuse each
                // other's compositions.
                items(logs, key = { it.key }, contentType = { "log_line" }) { entry ->
                    LogLine(entry)
                }
            }
        }

        // It is declared after the list inside the Box, so it draws on top, pinned to the
        // bottom-end corner.
        Row(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(
                onClick = {
                    scope.launch {
                        // Each line carries its repeat count, so message "timeout" with count 3
                        // becomes "timeout (x3)".
                        val allLines = logs.map { "${it.message} (x${it.count})" }
                        val report = ConnectionTools.report(
                            context,
                            store,
                            allLines,
                        )
                        // The clipboard is written and the toast shown only after the report has
                        // been built inside the coroutine.
                        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        cm.setPrimaryClip(ClipData.newPlainText("Без помех — поддержка", report))
                        context.showRaisedToast(copiedMessage, Toast.LENGTH_SHORT)
                    }
                },
                modifier = Modifier,
                enabled = true,
            ) {
                Text("Копировать отчёт", style = CyberexTypography.labelMedium)
            }

            // Clearing empties the shared list, so the panel switches to the empty state on the
            // next composition.
            IconButton(
                onClick = { TunnelManager.clearLogs() },
                modifier = Modifier.size(40.dp),
            ) {
                Icon(Icons.Rounded.Delete, contentDescription = "Очистить")
            }
        }
    }
}
