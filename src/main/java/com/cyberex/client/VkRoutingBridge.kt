/*
 * Starts a native routing helper as a child process, sends it a one-line JSON bootstrap on stdin
 * and reads a JSON reply with a local port from stdout. It then starts DomainRoutingService in the
 * foreground with a routing config built for that port, and waits for the service to report ready.
 * The closing flag and the ready, stopped and released deferreds are shared between start(), the
 * service callbacks, fail() and close(). close() can run while start() is suspended. It fails the
 * ready wait, stops the service, and then cleans up in the background before completing released
 * for awaitClosed().
 */
package com.cyberex.client

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.ResultReceiver
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import org.json.JSONArray
import org.json.JSONObject

/**
 * An instance is single-use: after close() sets closing, start() refuses to run, and none of the
 * deferreds is ever reset.
 */
class VkRoutingBridge(private val context: Context) {
    private var process: Process? = null
    private var connection: ServiceConnection? = null
    @Volatile
    private var isUp = false

    /**
     * True only between a successful start() and the first fail() or close().
     */
    fun isUp(): Boolean = isUp
    private var childStarted = false
    /**
     * Pid reported by the service with result code 2; 0 means unknown, and close() then skips the
     * forced kill.
     */
    private var routingPid = 0
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Set once by close(); compareAndSet makes any later close() a no-op.
     */
    private val closing = AtomicBoolean(false)
    private val released = CompletableDeferred<Unit>()
    private val stopped = CompletableDeferred<Unit>()
    private val ready = CompletableDeferred<Unit>()

    suspend fun start(clientIp: String, dns: String) {
        check(!closing.get()) { "Запуск VK отменён" }
        transitioning.value = true
        val binary = java.io.File(context.applicationInfo.nativeLibraryDir, "libvkrouting.so")
        if (!binary.isFile) throw IllegalStateException("Нет модуля правил VK для этого устройства")

        // A new random value on each start, sent to the helper and also passed to
        // RoutingPolicy.xray for the config.
        val password = UUID.randomUUID().toString()
        val settings = SettingsStore(context)
        // In whitelist mode these three packages never appear in the app list; otherwise they are
        // always appended to it.
        val excluded = setOf(context.packageName, "com.vkontakte.android", "com.vk.calls")
        val userApps = settings.excludedApps.first().split(',')
            .filter { it.isNotBlank() && it !in excluded }
        val whitelist = settings.isWhitelist.first()
        // Rejected before any process is spawned.
        if (whitelist && userApps.isEmpty()) {
            throw IllegalStateException("Выберите приложения для VPN")
        }

        val builder = ProcessBuilder(binary.absolutePath)
        builder.environment()["GOMEMLIMIT"] = "96MiB"
        StartupTrace.mark("VK_BRIDGE_BEGIN")
        val active = builder.start()
        process = active

        val bootstrap = JSONObject()
            .put("ClientIP", clientIp)
            .put("DNS", JSONArray(dns.split(',').map { it.trim() }.filter { it.isNotEmpty() }))
            .put("Username", "legacy")
            .put("Password", password)
            .put("TunSocket", TUN_SOCKET_NAME)
        // use closes stdin after one line, so the helper gets end of input right after the
        // bootstrap.
        active.outputStream.bufferedWriter().use { it.write(bootstrap.toString()); it.newLine() }
        // Drains stderr so the child cannot block on a full pipe; read errors end the drain
        // quietly.
        scope.launch {
            try {
                active.errorStream.bufferedReader().use { while (it.readLine() != null) Unit }
            } catch (_: IOException) {
            }
        }
        // Only the first stdout line is parsed, and the reader is closed after it.
        val reading = scope.async {
            active.inputStream.bufferedReader().use { reader ->
                val line = reader.readLine() ?: throw IllegalStateException("Мост VK не запустился")
                JSONObject(line)
            }
        }
        val response = try {
            // On a timeout or any other error, the child is force-killed and the error is
            // rethrown.
            withTimeout(12_000) { reading.await() }
        } catch (error: Exception) {
            active.destroyForcibly(); throw error
        }
        // A close() during the wait, or a reply without ready true, aborts the start here.
        if (closing.get() || !response.optBoolean("ready")) {
            throw IllegalStateException("Запуск VK отменён")
        }
        StartupTrace.mark("VK_BRIDGE_READY")
        val port = response.getInt("port")
        check(port in 1..65535)

        val json = RoutingPolicy.forVk(RoutingPolicy.xray(context, port, "legacy", password))
        // Size is measured in UTF-8 bytes, the default charset of toByteArray.
        check(json.toByteArray().size <= 500_000)
        // Result codes: 1 ready, 2 routing pid, 0 stopped, -1 start failed
        val signal = object : ResultReceiver(Handler(Looper.getMainLooper())) {
            override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                when (resultCode) {
                    // Ignored while closing, so the cancellation from close() stays the outcome.
                    1 -> if (!closing.get()) ready.complete(Unit)
                    2 -> routingPid = resultData?.getInt("pid") ?: 0
                    0 -> {
                        stopped.complete(Unit)
                        if (!closing.get()) fail()
                    }
                    -1 -> {
                        ready.completeExceptionally(
                            IllegalStateException("Не удалось запустить правила VK")
                        )
                        // Before start() finishes, only the ready wait fails; after that, fail()
                        // reports it.
                        if (isUp) fail()
                    }
                }
            }
        }
        val bind = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {}
            override fun onServiceDisconnected(name: ComponentName?) {
                // A lost binding is treated the same as a stop report.
                stopped.complete(Unit); if (!closing.get()) fail()
            }
        }
        connection = bind
        // Set before the service is started, so that close() sends STOP and waits for it even if
        // start() throws later.
        childStarted = true
        val intent = Intent(context, DomainRoutingService::class.java)
            .setAction("START")
            .putExtra("owner", "vk")
            .putExtra("config", json)
            .putExtra("whitelist", whitelist)
        val selected = if (whitelist) userApps else userApps + excluded
        context.startForegroundService(
            intent.putStringArrayListExtra("apps", ArrayList(selected))
                .putExtra("signal", signal)
        )
        val control = Intent(context, DomainRoutingService::class.java)
            .setAction("BIND_CONTROL")
        check(context.bindService(control, bind, Context.BIND_AUTO_CREATE))
        // Ends early with an exception if fail(), close() or result code -1 completes ready
        // exceptionally.
        withTimeout(15_000) { ready.await() }
        if (closing.get() || !active.isAlive) {
            throw IllegalStateException("Мост VK остановлен")
        }
        isUp = true
        transitioning.value = false
        // Turns a later exit of the helper into fail() unless close() is running.
        scope.launch {
            try {
                active.waitFor(); if (!closing.get()) fail()
            } catch (_: InterruptedException) {
                if (!closing.get()) fail()
            }
        }
    }

    private fun fail() {
        isUp = false
        // Has no effect on a ready that has already completed.
        ready.completeExceptionally(IllegalStateException("Модуль правил VK остановлен"))
        if (!closing.get()) {
            TunnelManager.onVpnTerminalFailure("модуль правил VK остановлен")
        }
    }

    fun close() {
        if (!closing.compareAndSet(false, true)) return
        isUp = false
        transitioning.value = true
        ready.completeExceptionally(CancellationException("Запуск VK отменён"))
        // A polite destroy first; the forced kill comes in the cleanup below.
        process?.destroy()
        if (childStarted) {
            runCatching {
                context.startService(
                    Intent(context, DomainRoutingService::class.java)
                        .setAction("STOP")
                )
            }
        }
        scope.launch {
            try {
                if (childStarted) {
                    // For example, with no stop report within 5 s, graceful is false. The reported
                    // pid is then killed, unless it is this app's own pid, and the code waits up
                    // to 2 s more.
                    val graceful = withTimeoutOrNull(5_000) { stopped.await(); true } == true
                    if (!graceful && routingPid > 0 && routingPid != android.os.Process.myPid()) {
                        runCatching { android.os.Process.killProcess(routingPid) }
                        withTimeoutOrNull(2_000) { stopped.await() }
                    }
                }
            } finally {
                // finally also runs when the wait is cancelled, so resources are always released.
                process?.destroyForcibly()
                connection?.let { runCatching { context.unbindService(it) } }
                connection = null
                if (childStarted) {
                    runCatching {
                        context.stopService(Intent(context, DomainRoutingService::class.java))
                    }
                }
                transitioning.value = false
                released.complete(Unit)
                // Cancelled last; this also ends the stderr drainer and the exit watcher.
                scope.cancel()
            }
        }
    }

    /**
     * Suspends until the cleanup in close() finishes; it never returns if close() is never called.
     */
    suspend fun awaitClosed() {
        released.await()
    }

    companion object {
        /**
         * Shared by all instances; true while a start or close is in progress.
         */
        val transitioning = MutableStateFlow(false)
    }
}
