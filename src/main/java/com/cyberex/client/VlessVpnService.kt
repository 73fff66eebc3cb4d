/*
 * Runs a libv2ray core behind an Android VPN interface as a foreground service. A START intent
 * builds the TUN device, starts the core with a config whose error log points at a file, and
 * launches two coroutines: one streams that file into the app log and one probes connectivity
 * through the core. A network callback watches physical networks and, on a real change, releases
 * the core and restarts it within a RecoveryBudget. releaseCore and stopVpn share one pending
 * teardown, so repeated calls wait on the same cleanup instead of stopping the core twice.
 */
package com.cyberex.client

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import go.Seq
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.util.concurrent.CancellationException
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import libv2ray.CoreCallbackHandler
import libv2ray.CoreController
import libv2ray.Libv2ray
import org.json.JSONObject

/** Фоновый owner lifecycle ядра libv2ray для VLESS. */
class VlessVpnService : VpnService() {
    /**
     * Main dispatcher keeps most field writes on one thread, and SupervisorJob keeps a failing
     * child from cancelling its siblings.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val recoveryBudget = RecoveryBudget()
    private var task: Job? = null
    private var logTask: Job? = null
    private var healthTask: Job? = null
    /**
     * Teardown still in progress, if any; releaseCore returns it again instead of starting a
     * second cleanup while it is unfinished.
     */
    private var cleanup: Deferred<Unit>? = null
    private var recoveryJob: Job? = null
    /**
     * Makes stopVpn run its shutdown once per session; onStartCommand clears it.
     */
    private var shutdownStarted = false
    /**
     * Written by the health probe and polled by the recovery loop to decide whether a restart
     * worked.
     */
    private var networkHealthy = false
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Last set of non-VPN internet networks, compared against new snapshots so callbacks that
     * change nothing are ignored.
     */
    private var physicalNetworks: Set<Network> = emptySet()
    private var core: CoreController? = null
    private var descriptor: ParcelFileDescriptor? = null

    companion object {
        /**
         * Process-wide flags shared by every instance; onStartCommand refuses to start while any
         * of running, starting or stopping is true.
         */
        val running = MutableStateFlow(false)
        val starting = MutableStateFlow(false)
        val stopping = MutableStateFlow(false)
        val recovering = MutableStateFlow(false)
        val status = MutableStateFlow("Отключено")
        /**
         * The nanoTime key gives each message its own entry, and a message is flagged as an error
         * when it contains "error" or "Ошибка" in any case.
         */
        fun log(message: String) {
            TunnelManager.updateLog(
                "vless_${System.nanoTime()}",
                "VLESS · ${LegacyDiagnostics.redact(message)}",
                50,
                message.contains("error", true) || message.contains("Ошибка", true),
            )
        }
    }

    override fun onCreate() {
        super.onCreate()
        val manager = getSystemService(ConnectivityManager::class.java)
        physicalNetworks = snapshot(manager)
        val callback = object : ConnectivityManager.NetworkCallback() {
            // Callbacks only post work to the Main scope, so the snapshot comparison and recovery
            // start run on the same thread as the other field writes.
            private fun changed() = scope.launch {
                val current = snapshot(manager)
                if (current == physicalNetworks) return@launch
                physicalNetworks = current
                // An idle service records the new network set but does not reconnect.
                if (!running.value && !starting.value && recoveryJob?.isActive != true) return@launch
                if (recoveryJob?.isActive == true) return@launch
                recoveryJob = scope.launch {
                    recovering.value = true
                    try {
                        delay(2_000)
                        // The loop ends early if every physical network is gone, leaving no
                        // network to reconnect over.
                        while (coroutineContext.isActive && physicalNetworks.isNotEmpty()) {
                            // When the budget refuses an attempt, recovery stops and the current
                            // session stays as it is.
                            if (!recoveryBudget.acquire(SystemClock.elapsedRealtime())) {
                                status.value = "Переподключение остановлено после трёх попыток. Можно отключить VPN и повторить."
                                break
                            }
                            status.value = "Сеть изменилась · переподключение. Для отмены нажмите Отключить."
                            log("Переподключение после смены сети")
                            val closed = releaseCore()
                            // If the old core has not stopped within 15 s, the whole service shuts
                            // down instead of starting a second core.
                            if (withTimeoutOrNull(15_000) { closed.await(); true } != true) {
                                status.value = "Ошибка: завершение предыдущего подключения заняло слишком долго."
                                stopVpn()
                                break
                            }
                            ensureActive()
                            // Must be cleared before restarting, because releaseCore leaves
                            // stopping true and onStartCommand ignores START while it is set.
                            stopping.value = false
                            // The recovery extra keeps onStartCommand from resetting the budget,
                            // so attempts add up across restarts.
                            onStartCommand(Intent(this@VlessVpnService, VlessVpnService::class.java)
                                .setAction("START").putExtra("recovery", true), 0, 0)
                            // The first health probe runs right after the core starts; a pass
                            // within 35 s (checked every 500 ms) ends recovery, otherwise it
                            // retries after 2 s.
                            val connected = withTimeoutOrNull(35_000) {
                                while (!networkHealthy) delay(500)
                                true
                            } == true
                            if (connected) break
                            delay(2_000)
                        }
                    } finally {
                        recovering.value = false
                    }
                }
            }
            override fun onAvailable(network: Network) { changed() }
            override fun onLost(network: Network) { changed() }
        }
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        // Registration failure is tolerated; the callback is kept only when it registered, so
        // onDestroy unregisters only what it can.
        if (runCatching { manager.registerNetworkCallback(request, callback) }.isSuccess) {
            networkCallback = callback
        }
    }

    /**
     * Requiring NOT_VPN leaves this service's own TUN out, so starting the tunnel does not count
     * as a network change.
     */
    private fun snapshot(manager: ConnectivityManager): Set<Network> = manager.allNetworks.filter { network ->
        val capabilities = manager.getNetworkCapabilities(network)
        capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
    }.toSet()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or any other action is treated as a stop request.
        if (intent?.action != "START") {
            stopVpn()
            return START_NOT_STICKY
        }
        if (running.value || starting.value || stopping.value) return START_NOT_STICKY
        // A user start gives recovery a fresh budget; a recovery start keeps its count.
        if (intent?.getBooleanExtra("recovery", false) != true) recoveryBudget.reset()
        shutdownStarted = false
        networkHealthy = false
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(NotificationChannel("legacy_vless", "Без помех · VLESS", NotificationManager.IMPORTANCE_LOW))
        val open = PendingIntent.getActivity(this, 5, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        // Goes to the foreground before the async setup, so the service is already foreground
        // while the core starts.
        startForeground(4001, Notification.Builder(this, "legacy_vless")
            .setSmallIcon(R.drawable.ic_stat_c)
            .setContentTitle("Без помех · VLESS").setContentText("VPN включён")
            .setContentIntent(open).setOngoing(true).build())
        starting.value = true
        status.value = "Подключение"
        log("Запуск подключения")
        task = scope.launch {
            try {
                // Refuses to start while the other tunnel mode is active or paused.
                if (TunnelManager.running.value || TunnelManager.starting.value ||
                    TunnelManager.stopping.value || TunnelManager.autoPausedForWifi.value
                ) throw IllegalStateException("Сначала отключите режим VK")
                val errorLog = File(filesDir, "vless-errors.log")
                // Emptying the file keeps the tail reader from replaying the previous session's
                // lines.
                errorLog.writeText("")
                val link = VlessProfile.saved(applicationContext) ?: throw IllegalStateException("Добавьте VLESS-ссылку в настройках")
                // The config must already contain a "log" object; if not, getJSONObject throws and
                // the catch below stops the service.
                val config = JSONObject(VlessProfile.config(link)).apply {
                    getJSONObject("log").put("error", errorLog.absolutePath).put("loglevel", "info")
                }.toString()
                // The open file keeps its position between passes, so each 500 ms pass logs only
                // new lines, at most 200 at a time.
                logTask = scope.launch(Dispatchers.IO) {
                    try {
                        RandomAccessFile(errorLog, "rw").use { reader ->
                            while (isActive) {
                                var emitted = 0
                                var line = reader.readLine()
                                while (line != null && emitted++ < 200 && isActive) {
                                    // readLine отдаёт байты как Latin-1, перекодируем в UTF-8
                                    log(line.toByteArray(Charsets.ISO_8859_1).toString(Charsets.UTF_8))
                                    line = if (emitted < 200) reader.readLine() else null
                                }
                                // Once the file exceeds 2,000,000 bytes it is emptied and the read
                                // position returns to 0, so the file stays bounded.
                                if (reader.length() > 2_000_000) {
                                    reader.setLength(0)
                                    reader.seek(0)
                                }
                                delay(500)
                            }
                        }
                    } catch (error: IOException) { log("Ошибка чтения журнала VLESS") }
                }
                // Routes all IPv4 and IPv6 traffic into the tunnel but excludes this app, so its
                // own sockets do not loop back into the VPN.
                val tun = Builder().setSession("Без помех · VLESS").setMtu(1500)
                    .addAddress("172.19.0.1", 30).addRoute("0.0.0.0", 0).addDnsServer("1.1.1.1")
                    .addAddress("fdfe:dcba:9876::1", 126).addRoute("::", 0)
                    .addDisallowedApplication(packageName)
                    .establish() ?: throw IllegalStateException("Android не разрешил VPN")
                descriptor = tun
                Seq.setContext(applicationContext)
                Libv2ray.initCoreEnv(filesDir.absolutePath, "")
                // lateinit lets the callback below refer to the controller it is passed to.
                lateinit var controller: CoreController
                controller = Libv2ray.newCoreController(object : CoreCallbackHandler {
                    override fun startup(): Long = 0
                    // A shutdown from a replaced controller is ignored, so an old core stopping
                    // after recovery cannot end the new session.
                    override fun shutdown(): Long { scope.launch { if (core == controller) stopVpn() }; return 0 }
                    override fun onEmitStatus(code: Long, message: String?): Long {
                        message?.let(::log)
                        return 0
                    }
                })
                core = controller
                // startLoop blocks, so it runs on IO; running becomes true only once it returns
                // without throwing.
                withContext(Dispatchers.IO) { controller.startLoop(config, tun.fd) }
                running.value = true
                status.value = "VPN запущен · проверяем доступ к сети…"
                healthTask = scope.launch {
                    var passed = false
                    while (isActive && running.value && core == controller) {
                        passed = withContext(Dispatchers.IO) {
                            val connection = (URL("https://www.gstatic.com/generate_204")
                                .openConnection(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", 10818))) as HttpsURLConnection)
                            try {
                                connection.connectTimeout = 5_000
                                connection.readTimeout = 5_000
                                connection.instanceFollowRedirects = false
                                connection.responseCode == 204
                            } catch (error: IOException) {
                                false
                            } finally {
                                connection.disconnect()
                            }
                        }
                        // Checked again after the probe, because the session may have been
                        // released while the request was running.
                        if (running.value && core == controller) {
                            networkHealthy = passed
                            status.value = if (passed) "Подключено · проверка сети прошла"
                            else "VPN запущен, но проверочный сайт не отвечает. Проверьте сервер или другую сеть; можно отключить и повторить."
                        }
                        delay(30_000)
                    }
                }
                log("Ядро запущено")
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                status.value = "Ошибка запуска VLESS: ${error.javaClass.simpleName}. Проверьте профиль."
                log("Ошибка: ${error.message ?: error.javaClass.simpleName}")
                stopVpn()
            } finally { starting.value = false }
        }
        return START_NOT_STICKY
    }

    /**
     * Posts to the Main scope so stopVpn runs on the same thread as the other state changes.
     */
    override fun onRevoke() { scope.launch { stopVpn() } }

    /**
     * Clears the session state right away so a new start can begin, and stops the captured core
     * and descriptor later on IO.
     */
    private fun releaseCore(): Deferred<Unit> {
        cleanup?.takeIf { !it.isCompleted }?.let { return it }
        healthTask?.cancel(); logTask?.cancel(); task?.cancel()
        val previousTask = task
        val previousCore = core
        val previousDescriptor = descriptor
        stopping.value = true
        core = null; descriptor = null; running.value = false; starting.value = false
        networkHealthy = false
        // Uses its own IO scope rather than the service scope, so cleanup still finishes after
        // onDestroy cancels scope. Joining the start task first means stopLoop never runs before
        // startLoop returns, and failures in stopLoop or close are dropped.
        return CoroutineScope(Dispatchers.IO).async {
            previousTask?.join()
            runCatching { previousCore?.stopLoop() }
            runCatching { previousDescriptor?.close() }
            Unit
        }.also { cleanup = it }
    }

    /**
     * Recovery is cancelled on every call, even during a shutdown already in progress, so a stop
     * request always ends reconnect attempts.
     */
    private fun stopVpn() {
        recoveryBudget.cancel()
        recoveryJob?.cancel()
        if (shutdownStarted) return
        shutdownStarted = true
        log("Получена команда отключения")
        val closed = releaseCore()
        // An error status is kept instead of being replaced by the normal shutdown text.
        if (!status.value.startsWith("Ошибка")) status.value = "Отключение…"
        stopForeground(STOP_FOREGROUND_REMOVE); stopSelf()
        CoroutineScope(Dispatchers.IO).launch {
            closed.await()
            if (!status.value.startsWith("Ошибка")) status.value = "Отключено"
            log("Отключено")
            // stopping is cleared only after the old core and descriptor are closed, so a new
            // START cannot begin until then.
            stopping.value = false
        }
    }

    /**
     * Unregisters first so no further network change can start recovery while the service stops,
     * then cancels scope once stopVpn has started its own cleanup.
     */
    override fun onDestroy() {
        networkCallback?.let { callback ->
            runCatching { getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(callback) }
        }
        stopVpn()
        scope.cancel()
        super.onDestroy()
    }
}
