/*
 * Shows a card with the participant's access status for a link, kept in Compose state and filled
 * by repeated calls to ParticipantAccessApi.fetch. A LaunchedEffect keyed on the link and an
 * attempt counter runs the fetch loop. It writes either the result or a user-facing message into
 * state that the card body reads. The refresh button bumps the counter, which cancels and restarts
 * the effect. Each fetched result is also passed to AccessReminders.notify.
 */
package com.cyberex.client.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.cyberex.client.AccessReminders
import com.cyberex.client.ParticipantAccess
import com.cyberex.client.ParticipantAccessApi
import com.cyberex.client.ui.utils.CyberexLink

import java.io.IOException
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException

import javax.net.ssl.SSLException

import kotlinx.coroutines.delay

@Composable
internal fun ParticipantAccessCard(link: CyberexLink) {
    val context = LocalContext.current
    // access and error are keyed on link, so switching links drops the old data; attempt and
    // refreshing are not keyed and carry over.
    val access = remember(link) { mutableStateOf<ParticipantAccess?>(null) }
    val error = remember(link) { mutableStateOf("") }
    val attempt = remember { mutableIntStateOf(0) }
    val refreshing = remember { mutableStateOf(false) }
    // Polls every 30 seconds; a manual refresh restarts the loop.
    LaunchedEffect(link, attempt.intValue) {
        while (true) {
            refreshing.value = true
            try {
                access.value = ParticipantAccessApi.fetch(link)
                // The reminder key joins host and password with a colon, so host "a" and password
                // "b" give "a:b".
                access.value?.let { AccessReminders.notify(context, "${link.host}:${link.password}", it) }
                error.value = ""
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: SSLException) {
                error.value = "Не удалось проверить сертификат панели. Сообщите администратору."
            } catch (_: IOException) {
                error.value =
                    "Не удалось обновить сведения: панель не отвечает в этой сети. Это не проверка работоспособности VPN."
            } catch (exception: Exception) {
                // A null or blank exception message leaves error blank, so no error line is shown.
                error.value = if (exception is IllegalStateException) {
                    exception.message.orEmpty()
                } else {
                    "Не удалось прочитать сведения о доступе."
                }
            } finally {
                // Runs on success, failure and cancellation alike, so the refresh button is always
                // re-enabled.
                refreshing.value = false
            }
            // The delay sits outside the try, so cancellation during the wait ends the loop
            // directly.
            delay(30_000)
        }
    }
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) {
        Column(
            Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text("Ваш доступ", style = MaterialTheme.typography.titleSmall)
                TextButton(
                    onClick = { attempt.intValue += 1 },
                    enabled = !refreshing.value
                ) {
                    Text(if (refreshing.value) "Проверяем…" else "Обновить")
                }
            }
            // A failed fetch does not clear access, so the last result stays visible. A zero
            // expires or quota is shown as unlimited, and a null remaining is shown as 0.
            access.value?.let { value ->
                Text(
                    if (value.expires == 0L) {
                        "Срок: без ограничения"
                    } else {
                        "Действует до ${date(value.expires)}"
                    }
                )
                val quota = value.quota
                Text(
                    if (quota == 0L) {
                        "За месяц: ${gb(value.used)} · без лимита"
                    } else {
                        "За месяц: ${gb(value.used)} из ${gb(value.quota)} · осталось ${gb(value.remaining ?: 0)}"
                    }
                )
                Text(
                    "Сброс: ${date(value.resetAt)} · граница месяца по UTC",
                    style = MaterialTheme.typography.bodySmall
                )
                Text("Всего: ↓ ${gb(value.down)} · ↑ ${gb(value.up)}", style = MaterialTheme.typography.bodySmall)
                value.restriction?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
            val suffix = error.value
            if (suffix.isNotBlank()) {
                // The prefix appears only when older data is still on screen.
                Text(
                    (if (access.value != null) "Показаны последние полученные данные. " else "") +
                        suffix,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

/**
 * epoch is in seconds, so 90 becomes 90_000 ms. It is formatted with short date and time styles in
 * the default locale and time zone.
 */
private fun date(epoch: Long): String =
    DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
        .format(Date(epoch * 1_000))

/**
 * Uses decimal gigabytes, so 1_500_000_000 bytes gives "1.50 ГБ" in an English locale; other
 * locales may use a comma.
 */
private fun gb(value: Long): String =
    String.format(Locale.getDefault(), "%.2f ГБ", value / 1_000_000_000.0)
