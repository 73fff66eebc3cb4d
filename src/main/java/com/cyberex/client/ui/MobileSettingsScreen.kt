/*
 * Shows the subscription settings screen, driven by the stored personal link from a SettingsStore
 * and the shared status text in SubscriptionConfiguration. The parsed link decides what the import
 * button is told and whether the access card appears. The status line falls back to a summary when
 * the status is blank. A refresh button runs SubscriptionConfiguration.refresh in a
 * composition-scoped coroutine, guarded by a local flag, and writes a fallback status if refresh
 * throws without setting its own.
 */
package com.cyberex.client.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cyberex.client.SettingsStore
import com.cyberex.client.SubscriptionConfiguration
import com.cyberex.client.ui.components.CyberexScreen
import com.cyberex.client.ui.utils.parseCyberexLink
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
fun MobileSettingsScreen(store: SettingsStore) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Until the store emits its first value, the screen composes with an empty link.
    val storedLink by store.cyberexLink.collectAsStateWithLifecycle(initialValue = "")
    val configStatus by SubscriptionConfiguration.status.collectAsStateWithLifecycle()
    var refreshing by remember { mutableStateOf(false) }
    // Keyed on the link, so the status is cleared on first composition and whenever the stored
    // link changes. This drops a message about a previous link, and the line below shows the
    // summary instead.
    LaunchedEffect(storedLink) { SubscriptionConfiguration.status.value = "" }

    CyberexScreen(title = "Подписка") {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            Text(
                text = "Одна подписка настраивает мобильную сеть и Wi-Fi. Параметры подключения скрыты и сохраняются на устройстве.",
                style = MaterialTheme.typography.bodyMedium,
            )
            val hasSubscription = parseCyberexLink(storedLink) != null
            ImportAccessButton(store = store, allowAwg = false, hasAccess = hasSubscription)
            parseCyberexLink(storedLink)?.let { ParticipantAccessCard(it) }
            // A blank status, including one just cleared by the effect above, shows the
            // configuration summary.
            Text(
                configStatus.ifBlank { SubscriptionConfiguration.summary(context) },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Disabled while a refresh is in flight or when hasAccess reports no access. The flag
            // is set before the coroutine launches, so the button turns off on the next
            // recomposition.
            Button(
                onClick = {
                    refreshing = true
                    scope.launch {
                        try {
                            SubscriptionConfiguration.refresh(context, store)
                        } catch (e: CancellationException) {
                            // Rethrown so that cancellation, such as the screen leaving
                            // composition and its scope being cancelled, is not reported as a
                            // failed refresh.
                            throw e
                        } catch (e: Exception) {
                            // Show a fallback message only when the refresh left no status of its own
                            if (SubscriptionConfiguration.status.value.isBlank()) {
                                SubscriptionConfiguration.status.value = "Не удалось обновить подписку. Отключите VPN и повторите."
                            }
                        } finally {
                            // Runs after success, failure and cancellation alike, so the button
                            // leaves its busy state once the refresh ends.
                            refreshing = false
                        }
                    }
                },
                enabled = !refreshing && SubscriptionConfiguration.hasAccess(context),
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            ) {
                Text(if (refreshing) "Обновляем…" else "Обновить конфигурацию")
            }
            Text(
                text = "Если администратор изменил параметры подключения, обновите конфигурацию и подключитесь заново. Личная ссылка остаётся прежней.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
