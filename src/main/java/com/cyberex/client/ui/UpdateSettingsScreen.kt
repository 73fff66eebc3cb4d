/*
 * Renders the update settings screen: a switch for automatic update offers, a note about critical
 * updates, a manual check button and a status line. The switch and the status line come from two
 * flows collected with lifecycle awareness, one from UpdatePreferences and one from LegacyUpdater,
 * so they recompose whenever those objects emit. Preferences are refreshed when the screen enters
 * composition, and the toggle and the check both go through LegacyUpdater with the current context
 * instead of changing local state.
 */
package com.cyberex.client.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SystemUpdateAlt
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cyberex.client.BuildConfig
import com.cyberex.client.LegacyUpdater
import com.cyberex.client.UpdatePreferences
import com.cyberex.client.ui.components.CyberexScreen
import com.cyberex.client.ui.components.SignalRow
import androidx.compose.runtime.LaunchedEffect

@Composable
internal fun UpdateSettingsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Collected rather than remembered locally, so the switch reflects whatever UpdatePreferences
    // holds, including values loaded by the refresh below.
    val automatic by UpdatePreferences.automatic.collectAsStateWithLifecycle()
    val status by LegacyUpdater.checkStatus.collectAsStateWithLifecycle()

    // Keyed on context, so the refresh runs on entry into composition and again only if the
    // context instance changes; until then the switch shows the flow's current value.
    LaunchedEffect(context) { UpdatePreferences.refresh(context) }
    // Routes system back presses to the same callback as the text button, so both exits behave
    // alike.
    BackHandler(onBack = onBack)

    // The column inside scrolls vertically, so the button and status line stay reachable on short
    // screens.
    CyberexScreen(title = "Обновления") {
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        TextButton(onClick = onBack) { Text("Назад") }
        SignalRow(
            title = "Авто",
            subtitle = "Предлагать обычные обновления при открытии приложения",
            icon = Icons.Outlined.SystemUpdateAlt,
            trailing = {
                Switch(
                    checked = automatic,
                    onCheckedChange = { LegacyUpdater.setAutomatic(context, it) },
                    modifier = Modifier.semantics { contentDescription = "Автоматически предлагать обновления" },
                )
            },
        )
        Text(
            "Критические обновления для совместимости предлагаются всегда. Их нельзя пропустить.", Modifier.padding(vertical = 20.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium,
        )
        // Passes both force and manual as true; the screen shows no result of its own beyond what
        // LegacyUpdater.checkStatus emits to the line below.
        Button(onClick = { LegacyUpdater.check(context, force = true, manual = true) }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) {
            Text("Проверить обновления")
        }
        // A blank status falls back to the installed version, so the line under the button is
        // never empty before the first check reports anything.
        val installed = status.ifBlank { "Установлена версия ${BuildConfig.VERSION_NAME}" }
        Text(installed, modifier = Modifier.padding(top = 16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    }}
}
