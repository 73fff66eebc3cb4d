/*
 * A Compose settings screen that controls which traffic goes direct and which goes through the
 * VPN, using RoutingPolicy for stored settings. Values are loaded from RoutingPolicy into
 * remembered state on first composition. The direct-routing switch saves as soon as it is toggled.
 * The custom exception texts are saved only when the dialog's save step gets through both domain
 * checks without an exception. A refresh button runs refreshRoutingDomains in a coroutine and
 * passes it setters for the domain list, the status message and the busy flag. A second dialog
 * shows a searchable domain list with a scrollbar drawn by hand.
 */
package com.cyberex.client.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.cyberex.client.RoutingPolicy
import kotlinx.coroutines.launch

/**
 * Takes no parameters: it gets the Android context from composition and keeps all screen state in
 * remembered variables.
 */
@Composable
fun RoutingSettings() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These initial values are read from RoutingPolicy only when this composable first enters
    // composition, and remember keeps them across recompositions afterwards.
    var enabled by remember { mutableStateOf(RoutingPolicy.standardEnabled(context)) }
    var directDialog by remember { mutableStateOf(false) }
    var domainDialog by remember { mutableStateOf(false) }
    var domainQuery by remember { mutableStateOf("") }
    // direct and vpn hold the raw multiline text of the custom exceptions. They can be edited
    // freely and are checked only when the user saves.
    var direct by remember { mutableStateOf(RoutingPolicy.extra(context, "direct")) }
    var vpn by remember { mutableStateOf(RoutingPolicy.extra(context, "vpn")) }
    var domains by remember { mutableStateOf(RoutingPolicy.directDomains(context)) }
    var message by remember { mutableStateOf("") }
    var refreshing by remember { mutableStateOf(false) }
    val domainListState = rememberLazyListState()
    // The filter is recomputed only when domains or domainQuery change. An empty query keeps every
    // domain, because contains("") is true. Case is ignored, so the query "YA" keeps "yandex.ru".
    val visibleDomains = remember(domains, domainQuery) {
        domains.filter { it.contains(domainQuery, ignoreCase = true) }
    }
    // Each change to the query scrolls back to the first item, so a shorter filtered list is not
    // shown from an offset left over from the longer one. This also runs once on first
    // composition, with the empty query.
    LaunchedEffect(domainQuery) { domainListState.scrollToItem(0) }

    Column(
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("Весь интернет — через VPN", style = MaterialTheme.typography.titleLarge)
        Text(
            "Напрямую идут только исключения. OpenAI, ChatGPT и остальные сайты вне исключений автоматически используют VPN."
        )

        Card(
            Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(MaterialTheme.colorScheme.surface),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
        ) {
            Column(
                Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "Российские сервисы напрямую",
                        Modifier.weight(1f),
                        style = MaterialTheme.typography.titleMedium
                    )
                    Switch(
                        enabled,
                        {
                            enabled = it
                            // Local state and stored state change in the same callback, with no
                            // confirmation step.
                            RoutingPolicy.setEnabled(context, it)
                        }
                    )
                }

                Text(
                    "${domains.size} доменов: Госуслуги, банки, магазины, Яндекс, VK и другие сервисы.",
                    style = MaterialTheme.typography.bodyMedium
                )
                OutlinedButton({ domainDialog = true }, Modifier.fillMaxWidth()) {
                    Text("Открыть полный список и поиск")
                }
                Text(
                    "Общественный список listkeeper. Не является официальным или гарантированным списком вашего оператора.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                TextButton({
                    context.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://github.com/listkeeper/russia-mobile-internet-whitelist")
                        )
                    )
                }) { Text("Репозиторий списка") }
            }
        }

        OutlinedButton({
            // refreshing is set before the launch so the button is disabled at once, which blocks
            // a second launch while one is still running. The coroutine belongs to this
            // composition's scope, so it is cancelled if the screen leaves composition.
            refreshing = true
            scope.launch { refreshRoutingDomains(context, { domains = it }, { message = it }, { refreshing = it }) }
        }, Modifier.fillMaxWidth(), enabled = !refreshing) {
            Text(if (refreshing) "Обновление…" else "Обновить список")
        }

        OutlinedButton({ directDialog = true }, Modifier.fillMaxWidth()) { Text("Свои исключения") }

        // The save dialog and the refresh callback both write this one message, so whichever wrote
        // last is shown.
        if (message.isNotBlank()) Text(message, color = MaterialTheme.colorScheme.primary)

        Text(
            "Единые правила для VK и AmneziaWG. Применяются после переподключения. Исключения приложений действуют дополнительно.",
            style = MaterialTheme.typography.bodySmall
        )
    }

    // domainQuery is not cleared on close, so reopening the dialog shows the last search.
    if (domainDialog) AlertDialog(
        onDismissRequest = { domainDialog = false },
        confirmButton = { TextButton({ domainDialog = false }) { Text("Закрыть") } },
        title = { Text("Прямые домены") },
        text = {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
                OutlinedTextField(
                    domainQuery,
                    { domainQuery = it },
                    Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = { Text("Поиск: gosuslugi, ozon, yandex") }
                )
                Text(
                    "Найдено: ${visibleDomains.size}. Прокрутите список свайпом.",
                    Modifier.padding(vertical = 8.dp),
                    style = MaterialTheme.typography.bodySmall
                )
                val trackColor = MaterialTheme.colorScheme.outlineVariant
                val thumbColor = MaterialTheme.colorScheme.primary
                Box(Modifier.fillMaxWidth().height(280.dp), contentAlignment = Alignment.TopStart) {
                    LazyColumn(
                        Modifier.fillMaxSize().padding(end = 16.dp),
                        state = domainListState
                    ) {
                        // The domain string itself is used as the item key. LazyColumn requires
                        // unique keys, so this relies on the list holding each domain once.
                        items(visibleDomains, key = { it }) { domain ->
                            Text(domain, Modifier.padding(vertical = 6.dp), style = MaterialTheme.typography.bodySmall)
                        }
                        // The placeholder is an item inside the list, so the 280dp box keeps its
                        // size when nothing matches.
                        if (visibleDomains.isEmpty()) {
                            item { Text("Ничего не найдено") }
                        }
                    }
                    // The scrollbar is drawn only when the list overflows in at least one
                    // direction. When all items fit, neither direction can scroll and no track is
                    // drawn.
                    if (domainListState.canScrollForward || domainListState.canScrollBackward) {
                        // Scrollbar: track plus a thumb sized and placed by the visible share of the list
                        Canvas(Modifier.align(Alignment.CenterEnd).width(4.dp).fillMaxHeight()) {
                            val visible = domainListState.layoutInfo.visibleItemsInfo.size.toFloat()
                            val total = domainListState.layoutInfo.totalItemsCount.coerceAtLeast(1).toFloat()
                            // The thumb size is the share of items on screen, with a floor of 8%.
                            // With 10 of 200 items visible, the ratio 0.05 is raised to 0.08.
                            val thumbRatio = (visible / total).coerceIn(0.08f, 1f)
                            // This is the average pixel height of the visible items, used to turn
                            // the first item's pixel offset into a fraction of an item. The 1.0
                            // fallback prevents division by zero when no item is laid out.
                            val itemHeight = domainListState.layoutInfo.visibleItemsInfo.map { it.size }.average()
                                .takeIf { it > 0 } ?: 1.0
                            // Progress is the fractional first index divided by the number of
                            // positions the list can scroll. For example, index 95 scrolled half
                            // an item gives 95.5 / (200 − 10) ≈ 0.503, so the thumb top sits at
                            // about half of the track's free height.
                            val progress = (
                                (domainListState.firstVisibleItemIndex +
                                    domainListState.firstVisibleItemScrollOffset / itemHeight) /
                                    (total - visible).coerceAtLeast(1f)
                                ).toFloat().coerceIn(0f, 1f)
                            // The track fills the whole canvas, and the thumb is drawn after it so
                            // it paints on top.
                            drawRoundRect(trackColor, cornerRadius = CornerRadius(size.width / 2))
                            drawRoundRect(
                                thumbColor,
                                topLeft = Offset(0f, (size.height - size.height * thumbRatio) * progress),
                                size = Size(size.width, size.height * thumbRatio),
                                cornerRadius = CornerRadius(size.width / 2)
                            )
                        }
                    }
                }
            }
        })

    if (directDialog) AlertDialog(
        onDismissRequest = { directDialog = false },
        confirmButton = {
            TextButton({
                // The two RoutingPolicy.domains calls are made only as checks, and their results
                // are discarded. If either call throws, control jumps to the catch before any
                // saveExtra runs, so neither text is stored.
                try {
                    RoutingPolicy.domains(direct)
                    RoutingPolicy.domains(vpn)
                    RoutingPolicy.saveExtra(context, "direct", direct)
                    RoutingPolicy.saveExtra(context, "vpn", vpn)
                    // The dialog closes only after both saves have returned.
                    directDialog = false
                    message = "Сохранено. Переподключите VPN."
                } catch (ex: Exception) {
                    // The dialog stays open with the user's text intact, so it can be corrected.
                    // The fallback text is used when the exception carries no message.
                    message = ex.message ?: "Неверный домен"
                }
            }) { Text("Сохранить") }
        },
        dismissButton = { TextButton({ directDialog = false }) { Text("Отмена") } },
        title = { Text("Свои исключения") },
        text = {
            Column {
                Text("Один домен на строку, без https:// и пути. Правило VPN имеет приоритет.")
                OutlinedTextField(
                    direct,
                    { direct = it },
                    Modifier.heightIn(max = 140.dp),
                    label = { Text("Напрямую") }
                )
                OutlinedTextField(
                    vpn,
                    { vpn = it },
                    Modifier.heightIn(max = 140.dp),
                    label = { Text("Через VPN") }
                )
            }
        })
}
