/*
 * Exercises the code that talks to the service's servers, against LocalBackend: subscription
 * import, routing list refresh, the admin API, participant access, connection checks, the updater
 * and three prompts. Before each test ServerBacked sets a fixed ANDROID_ID and an active Wi-Fi
 * network with internet and no VPN, and it closes the backend after each test. failure runs a
 * suspend block and returns the message of what it threw, and fails if nothing was thrown. waitFor
 * idles the UI until a condition holds or 15 s pass. Each prompt class shows at most one screen.
 */
package com.cyberex.client

import android.app.DownloadManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import com.cyberex.client.testing.LocalBackend
import com.cyberex.client.testing.Ui
import com.cyberex.client.ui.ImportAccessButton
import com.cyberex.client.ui.ParticipantAccessCard
import com.cyberex.client.ui.SubscriptionImportPrompt
import com.cyberex.client.ui.clientOperation
import com.cyberex.client.ui.login
import com.cyberex.client.ui.refreshRoutingDomains
import com.cyberex.client.ui.utils.CyberexLink
import com.cyberex.client.ui.utils.parseCyberexLink
import java.io.File
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Tests that call the service's servers, against [LocalBackend]. A class
 * holds one Compose screen at most, so each screen runs in a JVM of its own (see PagesTest.kt).
 */
@RunWith(RobolectricTestRunner::class)
abstract class ServerBacked {
    protected val c = RuntimeEnvironment.getApplication()
    protected val backend = LocalBackend()
    protected val store by lazy { SettingsStore(c) }
    /**
     * 4 × 10 + 3 = 43 characters. The rejection case uses 43 "x" characters, a token of the same
     * length that the backend does not know.
     */
    protected val token = "Tk_-".repeat(10) + "abc"

    @Before fun device() {
        // The device id that subscriptions and diagnostics are bound to; one test later switches
        // it to device-2.
        Settings.Secure.putString(c.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        val cm = c.getSystemService(ConnectivityManager::class.java)
        // The active network gets Wi-Fi transport with INTERNET and NOT_VPN capabilities.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_NOT_VPN).forEach(shadowOf(it)::addCapability)
        })
    }

    @After fun close() = backend.close()

    protected fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!what()) {
            // Ui.texts is wrapped in runCatching for tests that show no screen, such as the
            // updater test.
            check(System.currentTimeMillis() < end) { "timed out; screen: ${runCatching { Ui.texts() }.getOrNull()}" }
            Ui.idle(32); Thread.sleep(20)
        }
    }

    protected fun show(content: @Composable () -> Unit) =
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent(content = content).also { Ui.idle() }

    /**
     * Returns the thrown message, which may be null; a block that does not throw fails with "no
     * failure".
     */
    protected fun failure(block: suspend () -> Unit): String? =
        (runCatching { runBlocking { block() } }.exceptionOrNull() ?: throw AssertionError("no failure")).message
}

class ServersTest : ServerBacked() {
    @Test fun subscriptionSetsBothConnectionsAndBadAnswersKeepThem() = runBlocking {
        backend.subscriptions[token] = "Дом"
        // The import URL names another host, yet the saved cyberex link must point to
        // service.example and link mode must be on.
        SubscriptionConfiguration.import(c, store, "https://former.example/s/$token")
        val link = store.cyberexLink.first()
        assertEquals("service.example", parseCyberexLink(link)!!.host)
        assertTrue(store.cyberexLinkMode.first())
        val awg = AwgProfile.saved(c)!!
        assertEquals("Дом · оба подключения настроены", SubscriptionConfiguration.summary(c))
        // Each rejection must set its status message and leave both the saved link and the saved
        // AWG config as they were.
        fun rejected(url: String, message: String) {
            failure { SubscriptionConfiguration.import(c, store, url) }
            assertEquals(message, SubscriptionConfiguration.status.value)
            assertEquals(link, runBlocking { store.cyberexLink.first() })
            assertEquals(awg, AwgProfile.saved(c))
        }
        rejected("https://service.example/s/${"x".repeat(43)}", "Подписка недоступна. Обратитесь к администратору.")
        // Once the token's name is 70 characters long, the import fails with the fetch-failure
        // message.
        backend.subscriptions[token] = "Д".repeat(70)
        rejected("https://sub.service.example/s/$token", "Не удалось получить подписку. Проверьте ссылку и соединение.")
        // Switching ANDROID_ID to device-2 gives the device-binding message for the same token.
        Settings.Secure.putString(c.contentResolver, Settings.Secure.ANDROID_ID, "device-2")
        rejected("https://sub.service.example/s/$token",
            "Подписка привязана к другому устройству или требует обновления приложения. Для переноса обратитесь к администратору.")
    }

    @Test fun routingListRefreshesAndABadListKeepsTheSavedOne() = runBlocking {
        var domains = emptyList<String>(); var message = ""
        backend.routing = LocalBackend.routingList("bank.example", "shop.example")
        refreshRoutingDomains(c, { domains = it }, { message = it }, {})
        assertEquals(listOf("bank.example", "shop.example"), domains)
        assertEquals("Список обновлён", message)
        // Dropping the last three characters spoils the list. The refresh then reports the
        // fallback, and directDomains keeps the two saved domains.
        backend.routing = backend.routing.dropLast(3)
        refreshRoutingDomains(c, { domains = it }, { message = it }, {})
        assertEquals("Сервер вернул некорректный список. Используем сохранённый список", message)
        assertEquals(listOf("bank.example", "shop.example"), RoutingPolicy.directDomains(c))
    }

    @Test fun adminLogsInChangesClientsAndA401EndsTheSession() = runBlocking {
        val api = AdminApi(c)
        val endpoint = mutableStateOf(AdminEndpoint.CURRENT); val user = mutableStateOf("admin")
        // A wrong password gives the re-login message.
        assertEquals("Войдите заново: неверные данные или сессия истекла.", failure { login(api, "wrong", endpoint, user) })
        login(api, "secret", endpoint, user)
        assertTrue(api.hasSession())
        // Creates a client through a raw request and toggles it. A second AdminApi restored from
        // saved state sees it disabled.
        val created = JSONObject(api.request("/api/clients", "POST", JSONObject().put("name", "Анна").put("days", 30)))
        clientOperation(api, created, "toggle")
        val again = AdminApi(c).apply { restore() }
        assertEquals(false, again.clients().single().getBoolean("enabled"))
        // logout_all ends every session, so the first api's next call gets the re-login message
        // and drops its session.
        again.request("/api/logout_all", "POST")
        assertEquals("Войдите заново: неверные данные или сессия истекла.", failure { api.clients() })
        assertFalse(api.hasSession())
    }

    @Test fun participantAccessCardShowsTheServerData() {
        // 2 500 000 000 of 10 000 000 000 bytes shows as 2.50 of 10.00 ГБ with 7.50 left, counting
        // 10^9 bytes per ГБ.
        val client = backend.client("Пётр", days = 10, quota = 10_000_000_000, used = 2_500_000_000)
        show { ParticipantAccessCard(CyberexLink("service.example", 46000, client.getString("password"), emptyList(), null)) }
        waitFor { Ui.has("За месяц: 2.50 ГБ из 10.00 ГБ · осталось 7.50 ГБ") }
        val unknown = CyberexLink("service.example", 46000, "unknown", emptyList(), null)
        assertEquals("Ссылка доступа не найдена на сервере. Запросите новую у администратора.", failure { ParticipantAccessApi.fetch(unknown) })
    }

    @Test fun connectionCheckReportsQuotaAndTheReportHidesTheLink() = runBlocking {
        // Used equals quota, 1 000 of 1 000, so the check reports the monthly quota as spent.
        val client = backend.client("Ира", quota = 1_000, used = 1_000)
        val link = AdminApi.link(client, "service.example")
        store.importParticipantLink(link)
        val check = ConnectionTools.check(c, store, vless = false)
        assertTrue(check, "Панель сервера отвечает по HTTPS." in check)
        assertTrue(check, "Месячная квота закончилась." in check)
        // The report is given a log line that holds the whole link, yet it must not contain the
        // client's password.
        val report = ConnectionTools.report(c, store, listOf("connect $link"))
        assertFalse(report, client.getString("password") in report)
    }

    @Test fun updateIsOfferedVerifiedBySha256AndHandedToTheInstaller() {
        // The backend offers release 270, which the status shows as version 2.270.
        backend.release = 270 to "apk 270 ".repeat(500).toByteArray()
        LegacyUpdater.check(c, force = true, manual = true)
        waitFor { LegacyUpdater.release.value != null }
        assertEquals("Доступна версия 2.270", LegacyUpdater.checkStatus.value)
        val item = LegacyUpdater.release.value!!
        LegacyUpdater.download(c, item)
        // The first download gets one extra byte, so the SHA-256 check rejects it and progress
        // goes below zero. The second download is intact and becomes ready.
        completeDownload(altered = true)
        waitFor { LegacyUpdater.progress.value < 0 }
        assertEquals("Контрольная сумма APK не совпала. Загрузка отклонена", LegacyUpdater.message.value)
        LegacyUpdater.download(c, item)
        completeDownload(altered = false)
        waitFor { LegacyUpdater.ready.value != null }
        shadowOf(c.packageManager).setCanRequestPackageInstalls(true)
        // With package installs allowed, install starts an ACTION_VIEW activity with the APK MIME
        // type.
        LegacyUpdater.install(c)
        val intent = shadowOf(c).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
    }

    /** Plays the download service: fetches the newest request's URI from the server and completes it. */
    private fun completeDownload(altered: Boolean) {
        val dm = shadowOf(c.getSystemService(DownloadManager::class.java))
        var request: DownloadManager.Request? = null
        // Scans download ids 0 to 20 and takes the last request that has neither succeeded nor
        // failed.
        waitFor { request = (0L..20L).mapNotNull(dm::getRequest).lastOrNull { shadowOf(it).status != DownloadManager.STATUS_SUCCESSFUL && shadowOf(it).status != DownloadManager.STATUS_FAILED }; request != null }
        val shadow = shadowOf(request!!)
        val bytes = URL(shadow.uri.toString()).openStream().use { it.readBytes() }
        // bytes + 1 appends the byte 1 to the downloaded file.
        File(shadow.destination.path!!).writeBytes(if (altered) bytes + 1 else bytes)
        shadow.status = DownloadManager.STATUS_SUCCESSFUL
    }
}

class SubscriptionPromptTest : ServerBacked() {
    @Test fun deepLinkPromptAddsTheSubscription() {
        backend.subscriptions[token] = "Дача"
        val link = SubscriptionDeepLink.parse("cyberex://subscription?url=" + URLEncoder.encode("https://sub.service.example/s/$token", "UTF-8"))!!
        show { SubscriptionImportPrompt(link, store) {} }
        Ui.click("Добавить подписку")
        waitFor { Ui.has("Подписка добавлена") }
        assertTrue(SubscriptionConfiguration.hasAccess(c))
    }
}

class ImportButtonTest : ServerBacked() {
    @Test fun importButtonPastesFromTheClipboard() {
        backend.subscriptions[token] = "Офис"
        show { ImportAccessButton(store) }
        Ui.click("Добавить подписку")
        Ui.click("Вставить из буфера")
        assertTrue(Ui.has("Буфер обмена пуст"))
        // Spaces and a newline around the URL still lead to a saved subscription.
        c.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("", " https://sub.service.example/s/$token\n"))
        Ui.click("Вставить из буфера")
        Ui.click("Сохранить")
        waitFor { Ui.has("Изменить подписку") }
        assertEquals("Офис · оба подключения настроены", SubscriptionConfiguration.summary(c))
    }
}

class DiagnosticsPromptTest : ServerBacked() {
    @Test fun diagnosticsPromptChecksAndSendsTheReport() {
        // The diagnostic token is bound to this device's hash. Once the backend holds another
        // value, send fails with the message checked below.
        backend.diagnostics[token] = SubscriptionDevice.hash(c)
        show { SupportDiagnosticPrompt(c, "https://service.example/app/diagnostics/$token") {} }
        Ui.click("Начать проверку")
        waitFor { Ui.has("Сервер: доступен") }
        Ui.click("Отправить в поддержку")
        waitFor { Ui.has("Отчёт отправлен в поддержку") }
        assertEquals("reachable", backend.reports.single().getString("endpoint"))
        backend.diagnostics[token] = "another device"
        assertEquals("Отчёт не отправлен. Проверьте сеть, привязку устройства и создайте новую проверку в боте.",
            failure { SupportDiagnostics.send(c, "https://service.example/app/diagnostics/$token", JSONObject()) })
    }
}
