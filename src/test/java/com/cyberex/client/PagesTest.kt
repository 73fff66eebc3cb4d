/*
 * Renders single Compose pages in a bare ComponentActivity and checks what they write to
 * SettingsStore, DeployManager, TunnelManager and a local backend. PageScreen keeps every activity
 * it shows and destroys them all after each test. Its eventually runs a suspend check, so a test
 * can read DataStore flows with first() between UI idles. The deploy test runs a local Apache SSHD
 * server whose commands only record their text and stdin. The tunnel test drives the worker slider
 * with raw touch events.
 */
package com.cyberex.client

import android.app.Application
import android.os.SystemClock
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.cyberex.client.testing.LocalBackend
import com.cyberex.client.testing.Ui
import com.cyberex.client.ui.AdminTab
import com.cyberex.client.ui.DeployTab
import com.cyberex.client.ui.InfoTab
import com.cyberex.client.ui.SettingsTab
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.channel.ChannelSession
import org.apache.sshd.server.command.Command
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/**
 * The tunnel settings, server setup, administration and info pages, one test class each, so
 * each runs in a JVM of its own: Compose's main-thread dispatcher and the app's DataStore live per JVM, and a
 * dispatch dropped by the host's looper reset after one test, or another test's settings, would stall or shift the next.
 */
@RunWith(RobolectricTestRunner::class)
abstract class PageScreen {
    protected val app = ApplicationProvider.getApplicationContext<Application>()
    protected val store by lazy { SettingsStore(app) }

    /**
     * Every shown activity is kept so close can destroy each of them, not just the last.
     */
    private val shown = mutableListOf<ActivityController<ComponentActivity>>()

    protected fun show(content: @Composable () -> Unit): ComponentActivity =
        Robolectric.buildActivity(ComponentActivity::class.java).also { shown += it }.setup().get().apply { setContent(content = content) }.also { Ui.idle() }

    @After fun close() { shown.forEach { it.pause().stop().destroy() }; Ui.idle() }

    /**
     * Gives up after 15 s with an IllegalStateException that lists the screen. Each round idles
     * the UI and sleeps 20 ms, and the check runs inside runBlocking.
     */
    protected fun eventually(check: suspend () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!runBlocking { check() }) {
            check(System.currentTimeMillis() < end) { "timed out; screen: ${Ui.texts()}" }
            Ui.idle(32); Thread.sleep(20)
        }
    }
}

class TunnelPageTest : PageScreen() {
    @Config(qualifiers = "w400dp-h1600dp")
    @Test fun tunnelPageSavesWorkersAndAutoCallsOnlyAfterTheRiskDialog() {
        // Starts from "vkcalls" and 18 workers, so both changes below show up in the store.
        runBlocking { store.saveVkAuthMode("vkcalls"); store.saveWorkersPerHash(18) }
        val activity = show { SettingsTab(store) {} }
        eventually { Ui.has("Автозвонки") }
        Ui.click("Автозвонки")
        // Tapping "Автозвонки" opens the risk dialog; the auth mode stays "vkcalls" until
        // "Понятно" is pressed.
        assertTrue(Ui.has("Автовход VK"))
        assertEquals("vkcalls", runBlocking { store.vkAuthMode.first() })
        Ui.click("Понятно")
        eventually { store.vkHashMode.first() == "auto" && store.vkAuthMode.first() == "auto_js" }
        // A tap at the slider's right end picks the largest worker count.
        val slider = Ui.nodes().first { it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo) != null }.boundsInWindow
        val time = SystemClock.uptimeMillis()
        // Down and up share one down time and are stamped 10 ms later, forming a single tap.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, action, slider.right - 1, slider.center.y, 0))
        }
        eventually { store.workersPerHash.first() == 72 }
        // With a link chosen as the source, the tunnel start carries what the page saved.
        Ui.type("Ссылка cyberex://", "cyberex://connect?v=2&host=127.0.0.1&peer=46000&password=pw&hashes=abcdefgh")
        Ui.click("По ссылке")
        eventually { ConnectionMode.vkIntent(app)?.let { it.getIntExtra("workers_per_hash", 0) == 72 && it.getStringExtra("vk_auth_mode") == "auto_js" } == true }
    }
}

class DeployPageTest : PageScreen() {
    @Test fun deployInstallRunsItsCommandsOverSshAndLogsProgressAndAMissingIpGivesItsMessage() {
        // Commands record from their own threads, so the list has to take concurrent adds.
        val commands = CopyOnWriteArrayList<Pair<String, String>>()
        val sshd = SshServer.setUpDefaultServer().apply {
            // Port 0 takes a free port. Only user root with password "secret" is let in, and every
            // command goes to RecordingCommand.
            host = "127.0.0.1"; port = 0
            keyPairProvider = SimpleGeneratorHostKeyProvider()
            setPasswordAuthenticator { user, password, _ -> user == "root" && password == "secret" }
            setCommandFactory { _, command -> RecordingCommand(command, commands) }
            start()
        }
        try {
            // The last value given to savePorts is the SSH server's port, so the install connects
            // to this server; 46000 and 46002 come back in the environment file checked below.
            runBlocking { store.saveDeploy(0, ""); store.saveManualPortsEnabled(true); store.savePorts(0, 46000, 46002, "${sshd.port}") }
            show { DeployTab(store) }
            eventually { Ui.has("Установить сервер") }
            Ui.click("Установить сервер")
            // Without an IP the page only shows its message, and no command reaches the server.
            eventually { Ui.has("Сначала укажите IP сервера") }
            assertTrue(commands.isEmpty())

            Ui.type("IP сервера", "127.0.0.1")
            Ui.type("Пароль SSH", "secret")
            // Waits until the typed IP and password are saved before starting the install.
            eventually { store.deploySettingsSnapshot.first().let { it.ip == "127.0.0.1" && it.password == "secret" } }
            Ui.click("Установить сервер")
            eventually { DeployManager.output.value.lastOrNull()?.message?.startsWith("Сервер установлен") == true }
            // Four commands are expected, in this order, each matched by its prefix.
            val expected = listOf("uname -m", "mkdir -p /opt/cyberex", "umask 077", "cat > /etc/systemd/system/cyberex.service")
            assertEquals(expected.size, commands.size)
            expected.zip(commands).forEach { (prefix, run) -> assertTrue(run.first, run.first.startsWith(prefix)) }
            // The second command receives the server binary read from the local file as its stdin.
            assertEquals(java.io.File("stubs/server/cyberex-linux-amd64").readText(), commands[1].second)
            // The third command's stdin is the environment file, with the peer port and web port
            // on consecutive lines.
            assertTrue(commands[2].second.contains("PEER_PORT=46000\nWEB_PORT=46002"))
            // Deploy progress also reaches TunnelManager's log under keys starting with "deploy_".
            eventually { TunnelManager.logs.any { it.key.startsWith("deploy_") && it.message.contains("Определение архитектуры") } }
            eventually { !DeployManager.isDeploying.value }
            Ui.idle()
            // An uninstall after it keeps the install's lines in the logs.
            Ui.click("Удалить сервер")
            eventually { DeployManager.output.value.lastOrNull()?.message?.startsWith("Сервер удалён") == true }
            eventually { TunnelManager.logs.map { it.message }.let { all -> listOf("Установка: подключение", "Удаление: подключение").all { line -> all.any { it.contains(line) } } } }
        } finally {
            sshd.stop(true)
        }
    }

    /** Records each command with what it got on stdin; `uname -m` answers x86_64, and nothing runs on the machine. */
    private class RecordingCommand(private val command: String, private val log: MutableList<Pair<String, String>>) : Command {
        private lateinit var input: java.io.InputStream
        private lateinit var output: java.io.OutputStream
        private lateinit var exit: org.apache.sshd.server.ExitCallback
        override fun setInputStream(stream: java.io.InputStream) { input = stream }
        override fun setOutputStream(stream: java.io.OutputStream) { output = stream }
        override fun setErrorStream(stream: java.io.OutputStream) = Unit
        override fun setExitCallback(callback: org.apache.sshd.server.ExitCallback) { exit = callback }
        override fun destroy(channel: ChannelSession) = Unit
        override fun start(channel: ChannelSession, env: org.apache.sshd.server.Environment) {
            Thread {
                val stdin = if (command.contains("cat >")) input.readBytes().decodeToString() else ""
                log += command to stdin
                if (command == "uname -m") output.apply { write("x86_64\n".toByteArray()); flush() }
                exit.onExit(0)
            }.start()
        }
    }
}

class AdminPageTest : PageScreen() {
    @Test fun adminTabLogsInListsClientsAndTogglesOneAfterConfirming() = LocalBackend().use { backend ->
        backend.client("Анна")
        show { AdminTab() }
        Ui.type("HTTPS-адрес API сервера", backend.base)
        Ui.type("Логин администратора", "admin")
        Ui.type("Пароль администратора", "secret")
        Ui.click("Войти")
        eventually { Ui.has("Анна") }
        Ui.click("Вкл./выкл.")
        assertTrue(Ui.has("Подтвердите действие"))
        Ui.click("Подтвердить")
        eventually { !backend.clients.single().getBoolean("enabled") }
        Ui.click("Выйти")
        eventually { Ui.has("Войти") && !Ui.has("Анна") }
    }
}

class InfoPageTest : PageScreen() {
    @Test fun anInfoSectionStaysExpandedAfterThePageRestarts() {
        // The section starts collapsed. Expanding it is saved, and after the page is removed and
        // rebuilt with a new SettingsStore it is still open.
        runBlocking { store.saveInfoActionsExpanded(false) }
        val activity = show { InfoTab(store) }
        eventually { Ui.has("Действия") }
        assertFalse(Ui.has("Открыть GitHub"))
        Ui.click("Действия")
        eventually { store.infoActionsExpanded.first() }
        activity.setContent {}
        Ui.idle()
        assertFalse(Ui.has("Открыть GitHub"))
        activity.setContent { InfoTab(SettingsStore(app)) }
        eventually { Ui.has("Открыть GitHub") && Ui.has("Добавить кнопку в шторку") }
    }
}
