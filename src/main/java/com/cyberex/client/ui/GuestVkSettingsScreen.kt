/*
 * Settings screen for VK guest mode, where the user enters or pastes a room link, saves it through
 * GuestVkProfile and turns guest mode on or off. The enabled flag comes from GuestVkProfile's
 * flow, and TunnelManager's running and starting flows lock every control while a tunnel is up or
 * coming up. Local state holds the link text, a status message and a saved flag. The saved flag
 * gates the switch, so the order is: enter the link, save it, then enable.
 */
package com.cyberex.client.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cyberex.client.GuestVkProfile
import com.cyberex.client.TunnelManager
import com.cyberex.client.ui.components.CyberexScreen
import com.cyberex.client.ui.components.SignalRow

@Composable
fun GuestVkSettingsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val enabled by GuestVkProfile.enabled.collectAsStateWithLifecycle()
    val running by TunnelManager.running.collectAsStateWithLifecycle()
    val starting by TunnelManager.starting.collectAsStateWithLifecycle()
    // These three values live only in composition; saved is true only while the field holds the
    // text last stored or restored, and any edit or paste resets it to false and clears the
    // message.
    var link by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    var saved by remember { mutableStateOf(false) }

    // Keyed on context, so it runs when the screen enters composition. refresh is called before
    // hash so the restored link reflects the current profile. A non-null hash rebuilds the full
    // join URL and marks it saved, which unlocks the switch without saving again.
    LaunchedEffect(context) {
        GuestVkProfile.refresh(context)
        GuestVkProfile.hash(context)?.let { link = "https://vk.ru/call/join/$it"; saved = true }
    }

    // System back goes to the same callback as the Back text button.
    BackHandler(onBack = onBack)
    CyberexScreen(
        title = "VK без аккаунта",
    ) {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            TextButton(onClick = onBack) { Text("Назад") }
            Text(
                "Экспериментальный вход в готовую комнату как гость. Ваш аккаунт VK не используется. " +
                    "Личная ссылка доступа к нашему серверу всё равно нужна.",
                style = MaterialTheme.typography.bodyMedium,
            )
            // True while TunnelManager reports running or starting; it disables the field, Paste,
            // Save and the switch.
            val locked = running || starting
            OutlinedTextField(
                value = link,
                onValueChange = { link = it; saved = false; message = "" },
                enabled = !locked,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Ссылка комнаты") },
                maxLines = 3,
                minLines = 2,
            )
            // A null clipboard gives an empty string, which also disables Save because the link is
            // blank.
            TextButton(
                onClick = {
                    link = clipboard.getText()?.text?.trim().orEmpty()
                    saved = false; message = ""
                },
                enabled = !locked,
            ) { Text("Вставить") }
            // saved and the success message are set only if save returns without throwing. Any
            // exception replaces them with the format hint, and saved stays false.
            Button(
                onClick = {
                    runCatching { GuestVkProfile.save(context, link); saved = true; message = "Ссылка комнаты сохранена" }
                        .onFailure { message = "Проверьте ссылку: нужна https://vk.ru/call/join/…" }
                },
                enabled = !locked && link.isNotBlank(),
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Сохранить") }

            SignalRow(
                title = "Гостевой режим",
                subtitle = if (enabled) "VK подключается по комнате" else "Используется прежний способ VK",
                icon = Icons.Outlined.Link,
            ) {
                // Enabled when the link is saved, or when guest mode is already on, so it can be
                // turned off even after the link was edited. If setEnabled throws, the message
                // asks the user to save the link first.
                Switch(
                    checked = enabled,
                    onCheckedChange = { value -> runCatching { GuestVkProfile.setEnabled(context, value) }.onFailure { message = "Сначала сохраните ссылку комнаты" } },
                    enabled = !locked && (saved || enabled),
                    modifier = Modifier.semantics { contentDescription = "Гостевой режим VK" },
                )
            }
            Text(
                "Изменения применяются при следующем подключении VK. Авторизация аккаунта сохраняется. " +
                    "Комната может перестать принимать гостей — тогда понадобится новая ссылка.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // Shown instead of silently disabling the controls, so the user knows why they are
            // greyed out.
            if (locked) Text("Сначала отключите VK, чтобы изменить режим.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Empty messages are not rendered; edits and paste reset the message to empty.
            if (message.isNotBlank()) Text(message, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
