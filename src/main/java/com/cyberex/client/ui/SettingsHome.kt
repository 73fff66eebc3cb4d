/*
 * Renders the settings home screen as a scrollable list of grouped rows, an access-import button
 * and appearance controls. Each navigation row passes a fixed integer code to onOpen, so the
 * caller decides which screen that code opens. The link, theme mode and dynamic-color flag are
 * read from SettingsStore flows that stop collecting while the lifecycle is inactive. Theme
 * changes are written back through coroutines launched in a scope tied to this composition.
 */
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
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.outlined.SystemUpdateAlt
import androidx.compose.material.icons.outlined.VideoCall
import androidx.compose.material.icons.outlined.VpnKey
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch

import com.cyberex.client.AwgProfile
import com.cyberex.client.SettingsStore
import com.cyberex.client.ui.components.CyberexScreen
import com.cyberex.client.ui.components.CyberexSegmentedControl
import com.cyberex.client.ui.components.CyberexSettingRow
import com.cyberex.client.ui.components.SignalRow
import com.cyberex.client.ui.components.SignalSection

/**
 * onOpen receives only bare integer codes (6, 1, 11, 12, 13, 8, 3, 5, 2, 10); showServer decides
 * whether code 2 can be sent from this screen at all.
 */
@Composable
fun SettingsHome(store: SettingsStore, showServer: Boolean = true, onOpen: (Int) -> Unit) {
    // Starts as an empty string, so until the store emits, access rests on the saved AmneziaWG
    // profile alone.
    val link by store.cyberexLink.collectAsStateWithLifecycle("")
    val ctx = LocalContext.current
    CyberexScreen(title = "Настройки") {
        Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 24.dp)) {
            // Access counts as present if either a non-blank link or a saved AwgProfile exists;
            // both conditions are evaluated again on each recomposition.
            ImportAccessButton(store, hasAccess = link.isNotBlank() || AwgProfile.saved(ctx) != null)

            SignalSection("Подключение")
            // Keyed on onOpen: the same lambda instance is reused while the caller passes the same
            // onOpen, and a new one is made when onOpen changes.
            val openSubscription = remember(onOpen) { { onOpen(6) } }
            SignalRow(title = "Подписка", subtitle = "Состояние и обновление конфигурации", icon = Icons.Outlined.Link, onClick = openSubscription)
            SignalRow(title = "Туннель VK", subtitle = "Ссылка, хеши и параметры туннеля", icon = Icons.Outlined.VpnKey, onClick = remember(onOpen) { { onOpen(1) } })
            SignalRow(title = "VK без аккаунта", subtitle = "Вход в комнату как гость", icon = Icons.Outlined.VideoCall, onClick = remember(onOpen) { { onOpen(11) } })
            SignalRow(title = "AmneziaWG", subtitle = "Конфигурация и подключение", icon = Icons.Outlined.Shield, onClick = remember(onOpen) { { onOpen(12) } })
            SignalRow(title = "VLESS", subtitle = "Серверы и подписка", icon = Icons.Outlined.Public, onClick = remember(onOpen) { { onOpen(13) } })

            SignalSection("Маршрутизация")
            val openExclusions = remember(onOpen) { { onOpen(8) } }
            SignalRow(title = "Исключения сайтов", subtitle = "Выбранные сайты — напрямую", icon = Icons.Outlined.Language, onClick = openExclusions)
            val openApps = remember(onOpen) { { onOpen(3) } }
            SignalRow(title = "Приложения", subtitle = "Правила для приложений", icon = Icons.Outlined.Apps, onClick = openApps)

            SignalSection("Управление")
            val openAdmin = remember(onOpen) { { onOpen(5) } }
            SignalRow(title = "Администрирование", subtitle = "Вход и управление пользователями", icon = Icons.Outlined.AdminPanelSettings, onClick = openAdmin)
            // When showServer is false, the row and its remembered lambda are not created at all.
            if (showServer) {
                val openServer = remember(onOpen) { { onOpen(2) } }
                SignalRow(title = "Настройка сервера", subtitle = "Развёртывание серверной части", icon = Icons.Outlined.Dns, onClick = openServer)
            }
            SignalRow(title = "Обновления", subtitle = "Проверка и установка новой версии", icon = Icons.Outlined.SystemUpdateAlt, onClick = remember(onOpen) { { onOpen(10) } })

            // The theme MainActivity reads: "system" follows the device.
            SignalSection("Оформление")
            // Coroutines launched here are cancelled when SettingsHome leaves the composition, so
            // a save still in progress at that point may not finish.
            val scope = rememberCoroutineScope()
            // The initial "system" matches the first segment key, so that segment shows as
            // selected until the stored value arrives.
            val themeMode by store.themeMode.collectAsStateWithLifecycle("system")
            val dynamicColor by store.isDynamicColor.collectAsStateWithLifecycle(false)
            // Only the key of each pair ("system", "light", "dark") is saved; the control shows
            // the new choice only once the store's flow emits it, not immediately on tap.
            CyberexSegmentedControl(listOf("system" to "Системная", "light" to "Светлая", "dark" to "Тёмная"), themeMode, { mode -> scope.launch { store.saveThemeMode(mode) } })
            CyberexSettingRow("Динамические цвета", dynamicColor, { enabled -> scope.launch { store.saveDynamicColor(enabled) } })
        }
    }
}
