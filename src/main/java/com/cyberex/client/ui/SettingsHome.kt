package com.cyberex.client.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AdminPanelSettings
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Link
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.cyberex.client.AwgProfile
import com.cyberex.client.SettingsStore
import com.cyberex.client.ui.components.CyberexScreen
import com.cyberex.client.ui.components.SignalRow
import com.cyberex.client.ui.components.SignalSection

/**
 * Settings menu whose rows only report a choice through onOpen, passing each row's fixed integer;
 * showServer = false drops the server row.
 */
@Composable
fun SettingsHome(store: SettingsStore, showServer: Boolean = true, onOpen: (Int) -> Unit) {
    // Starts as "" until the flow emits, so on the first frame only a saved profile can make
    // hasSource true.
    val link by store.cyberexLink.collectAsStateWithLifecycle("")
    val ctx = LocalContext.current
    CyberexScreen(title = "Настройки") {
        Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 24.dp)) {
            // A blank link alone does not count as a source; a saved profile is checked as well.
            ImportAccessButton(store, hasSource = link.isNotBlank() || AwgProfile.saved(ctx) != null)

            SignalSection("Подключение")
            // Keyed on onOpen so the row gets the same lambda across recompositions and only sees
            // a new one when onOpen changes.
            val openSubscription = remember(onOpen) { { onOpen(6) } }
            SignalRow(label = "Подписка", sub = "Состояние и обновление конфигурации", leadingIcon = Icons.Outlined.Link, onClick = openSubscription)

            SignalSection("Маршрутизация")
            val openExclusions = remember(onOpen) { { onOpen(8) } }
            SignalRow(label = "Исключения сайтов", sub = "Выбранные сайты — напрямую", leadingIcon = Icons.Outlined.Language, onClick = openExclusions)
            val openApps = remember(onOpen) { { onOpen(3) } }
            SignalRow(label = "Приложения", sub = "Правила для приложений", leadingIcon = Icons.Outlined.Apps, onClick = openApps)

            SignalSection("Управление")
            val openAdmin = remember(onOpen) { { onOpen(5) } }
            SignalRow(label = "Администрирование", sub = "Вход и управление пользователями", leadingIcon = Icons.Outlined.AdminPanelSettings, onClick = openAdmin)
            if (showServer) {
                val openServer = remember(onOpen) { { onOpen(2) } }
                SignalRow(label = "Настройка сервера", sub = "Развёртывание серверной части", leadingIcon = Icons.Outlined.Dns, onClick = openServer)
            }
        }
    }
}
