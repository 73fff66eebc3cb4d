/*
 * Builds human-readable connectivity diagnostics for the app. network labels the device's non-VPN,
 * internet-capable networks. check probes either the saved VLESS server over TCP or the
 * participant panel over HTTPS and joins the results into paragraphs. report combines build, mode
 * and tunnel state with recent events, then strips known secrets from the text. Both suspend
 * functions read settings from SettingsStore flows, and check moves all its work onto the IO
 * dispatcher.
 */
package com.cyberex.client

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import com.cyberex.client.ui.utils.parseCyberexLink
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

object ConnectionTools {
    fun network(context: Context): String {
        val manager = context.getSystemService(ConnectivityManager::class.java)
        // Requiring NOT_VPN leaves out the app's own tunnel, so the label describes the underlying
        // network. When several networks qualify, Wi-Fi wins over cellular, and cellular wins over
        // any other transport.
        val usableNetworks = manager.allNetworks
            .mapNotNull { network -> manager.getNetworkCapabilities(network) }
            .filter { capabilities ->
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) &&
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            }
        if (usableNetworks.any { it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) }) return "Wi-Fi"
        if (usableNetworks.any { it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) }) {
            return "Мобильная сеть"
        }
        return if (usableNetworks.isNotEmpty()) "Другая сеть" else "Нет доступной сети"
    }
    suspend fun check(context: Context, store: SettingsStore, vless: Boolean) = withContext(Dispatchers.IO) {
        val lines = mutableListOf("Сеть: ${network(context)}")
        // This early return depends on the exact wording of the no-network label from network, so
        // changing that string disables it.
        if (lines[0].contains("Нет доступной")) return@withContext lines[0]

        if (vless) {
            val saved = VlessProfile.saved(context) ?: return@withContext "Добавьте VLESS-сервер."
            val uri = URI(saved)
            lines += try {
                // This is only a TCP connect with a 5,000 ms timeout, and no bytes are sent. A
                // missing port (URI.port is -1), an unresolved host or a refused connection all
                // end up in the catch.
                Socket().use { it.connect(InetSocketAddress(uri.host, uri.port), 5_000) }
                "TCP-порт сервера отвечает."
            } catch (e: Exception) {
                "TCP-соединение не установлено. Возможны ограничения сети или недоступность сервера."
            }
            lines += "TCP-проверка не подтверждает авторизацию VLESS или срок подписки."
            return@withContext lines.joinToString("\n\n")
        }

        // The personal link is parsed only when link mode is on. Otherwise link stays null and the
        // user gets a hint to add the link instead.
        val link = if (store.cyberexLinkMode.first()) parseCyberexLink(store.cyberexLink.first()) else null
        if (link == null) {
            lines += "Для проверки срока и квоты добавьте личную ссылку участника."
        } else {
            try {
                val access = ParticipantAccessApi.fetch(link)
                lines += "Панель сервера отвечает по HTTPS."
                lines += access.restriction ?: "Доступ действителен; квота не исчерпана."
                // The reminder key joins host and password, for example "h:pw", so reminders are
                // tracked separately for each participant link.
                AccessReminders.notify(context, link.host + ":" + link.password, access)
            } catch (e: SSLException) {
                lines += "Сертификат панели не прошёл проверку. Сообщите администратору."
            } catch (e: IllegalStateException) {
                lines += e.message ?: "Не удалось проверить доступ."
            } catch (e: Exception) {
                lines += "Панель не отвечает в этой сети. Это не доказывает недоступность VK-туннеля."
            }
        }
        lines += "Полная проверка VK-туннеля выполняется при подключении."

        lines.joinToString("\n\n")
    }

    suspend fun report(context: Context, store: SettingsStore, messages: List<String>): String {
        val deploy = store.deploySettingsSnapshot.first()
        val link = parseCyberexLink(store.cyberexLink.first())
        val secrets = listOf(
            store.connectionPassword.first(),
            store.vkAccessToken.first(),
            deploy.password,
            deploy.newStaticPassword,
            deploy.webPassword,
            deploy.sshPrivateKey,
            deploy.sshKeyPassphrase,
            link?.password.orEmpty(),
        ) + store.vkHashes.first().split(Regex("[,\\s]+")) + (link?.hashes.orEmpty())
        val summary = buildString {
            appendLine("Без помех ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
            appendLine("Android API ${Build.VERSION.SDK_INT}")
            // AmneziaWG is reported whenever its control service is running or the stored mode is
            // "awg", even if the auto service is also active.
            val mode = if (AwgControlService.running.value || ConnectionMode.get(context) == "awg") {
                "AmneziaWG"
            } else {
                if (AutoVpnService.active.value) "Авто" else "VK"
            }
            appendLine("Сеть: ${network(context)}")
            appendLine("Режим: $mode")
            appendLine("VK: запущен=${TunnelManager.running.value}, готов=${TunnelManager.vpnReady.value}")
            appendLine("AWG: ${AwgControlService.status.value}")
        }
        // Only the last 80 messages are kept. Redaction runs on the full text before it is cut to
        // 24,000 characters.
        return LegacyDiagnostics.redact(summary + "\nПоследние события:\n" + messages.takeLast(80).joinToString("\n"), secrets)
            .take(24_000)
    }

}
