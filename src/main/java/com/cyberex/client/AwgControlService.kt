/*
 * Runs an AmneziaWG tunnel as a foreground service and publishes its state through the shared
 * running, busy and status flows. A START intent launches a coroutine that builds the config and
 * brings the native backend up. If site routing is enabled, the tunnel gets a local SOCKS5 proxy
 * and DomainRoutingService is started and awaited as a helper. Any other action, including a null
 * intent, tears down routing first and then the backend. busy marks an in-flight start or stop, so
 * a stop that arrives mid-start only sets stopRequested and is finished by that start's finally
 * block.
 */
package com.cyberex.client

import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.ResultReceiver
import java.net.ServerSocket
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.amnezia.awg.backend.Backend
import org.amnezia.awg.backend.GoBackend
import org.amnezia.awg.backend.NoopTunnelActionHandler
import org.amnezia.awg.backend.ProxyGoBackend
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.config.Config
import org.amnezia.awg.config.proxy.Socks5Proxy

class AwgControlService : Service() {
    /**
     * routingConnection, routingStopped and routingPid describe the current routing attempt;
     * stopRouting clears all three.
     */
    private var routingConnection: ServiceConnection? = null
    private var routingStopped: CompletableDeferred<Unit>? = null
    private var routingPid = 0
    /**
     * Set by stop commands and onDestroy, and read by the start coroutine on an IO thread, which
     * polls it to abort.
     */
    @Volatile private var stopRequested = false
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val backendMutex = Mutex()
    private val tunnel: Tunnel = object : Tunnel {
        override fun getName() = "LegacyAWG"
        override fun onStateChange(newState: Tunnel.State) {
            // Any DOWN clears running. When no start or stop is in progress, a DOWN counts as a
            // drop: the status is reset and the service stops itself.
            if (newState == Tunnel.State.DOWN) running.value = false
            if (newState == Tunnel.State.DOWN && !busy.value) { status.value = "Отключено"; stopSelf() }
        }
        override fun isIpv4ResolutionPreferred() = true
        override fun isMetered() = false
    }

    /**
     * The mutex keeps the start coroutine and the shutdown launched from onDestroy from calling
     * setState at the same time.
     */
    private suspend fun changeBackendState(state: Tunnel.State, config: Config?): Tunnel.State = backendMutex.withLock {
        StartupTrace.mark("AWG_NATIVE_${state.name}_BEGIN")
        try { backend.setState(tunnel, state, config) } finally { StartupTrace.mark("AWG_NATIVE_${state.name}_END") }
    }
    private suspend fun stopRouting() {
        StartupTrace.mark("AWG_ROUTING_STOP_BEGIN")
        // A null routingStopped means routing was never started in this cycle, so a plain
        // stopService is enough.
        val stopped = routingStopped
        val connection = routingConnection
        routingConnection = null
        if (stopped == null) stopService(Intent(this, DomainRoutingService::class.java))
        else {
        runCatching { startService(Intent(this, DomainRoutingService::class.java).setAction("STOP")) }
        // The helper gets 5 s to report code 0. After that, its reported pid is killed, but only
        // if it is positive and not this process, and 2 s more are allowed.
        if (withTimeoutOrNull(5_000) { stopped.await() } == null) {
        val pid = routingPid
        if (pid > 0 && pid != android.os.Process.myPid()) { runCatching { android.os.Process.killProcess(pid) }; withTimeoutOrNull(2_000) { stopped.await() } }
        }
        }
        if (connection != null) runCatching { unbindService(connection) }
        // The reset runs whether or not the helper confirmed its stop, so the next startRouting
        // begins from pid 0 with ready set to false.
        stopService(Intent(this, DomainRoutingService::class.java)); routingStopped = null; routingPid = 0
        DomainRoutingService.ready.value = false; StartupTrace.mark("AWG_ROUTING_STOP_END")
    }
    /**
     * Routing is stopped before the native tunnel, because the helper forwards traffic into the
     * tunnel's proxy. If setState DOWN throws, the backend's VpnService is stopped by class name
     * instead.
     */
    private suspend fun shutdownBackend() { runCatching { stopRouting() }
        val native = runCatching { changeBackendState(Tunnel.State.DOWN, null) }
        if (native.isFailure) runCatching { stopService(Intent().setClassName(this, "org.amnezia.awg.backend.AbstractBackend\$VpnService")) }
    }
    private suspend fun startRouting(config: String, apps: List<String>, includeMode: Boolean) {
        DomainRoutingService.ready.value = false; DomainRoutingService.failure.value = null
        // Each attempt gets its own deferred. Callbacks compare it by identity with
        // routingStopped, so signals from a replaced attempt are ignored.
        val stopped = CompletableDeferred<Unit>().also { routingStopped = it }
        val callback = object : ResultReceiver(Handler(Looper.getMainLooper())) {
        // Codes from the routing process: -1 failure, 0 stopped, 1 ready, 2 process id
        override fun onReceiveResult(code: Int, data: Bundle?) {
        // Code 0 completes this attempt's deferred even when the attempt is stale, so a
        // stopRouting still waiting on it can finish.
        if (code == 0) stopped.complete(Unit); if (routingStopped !== stopped) return
        when (code) {
        -1 -> { DomainRoutingService.failure.value = data?.getString("message") ?: "Ошибка маршрутизации"; return }
        0 -> { DomainRoutingService.ready.value = false; stopped.complete(Unit); return }
        1 -> DomainRoutingService.ready.value = true
        2 -> routingPid = data?.getInt("pid") ?: 0
        }
        }
        }
        val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) = Unit
        override fun onServiceDisconnected(name: ComponentName) {
        // A stale connection's disconnect only releases its own waiter. A live one also records a
        // failure, and if the tunnel is up and idle it sends an automatic STOP to this service.
        if (routingStopped !== stopped) { stopped.complete(Unit); return }
        DomainRoutingService.ready.value = false; stopped.complete(Unit); DomainRoutingService.failure.value = "Процесс маршрутизации завершился. Повторите подключение или отключите исключения сайтов."
        if (running.value && !busy.value) { status.value = DomainRoutingService.failure.value!!; startService(Intent(this@AwgControlService, AwgControlService::class.java).setAction("STOP").putExtra("automatic", true)) }
        }
        }
        routingConnection = connection
        // The check counts UTF-8 bytes, and a larger config is refused before it is put into an
        // Intent extra.
        check(config.toByteArray().size <= 500_000) { "Слишком большая конфигурация маршрутизации" }
        // The app list leaves out this package, and the ResultReceiver travels in the intent as
        // the channel for codes -1, 0, 1 and 2.
        startForegroundService(Intent(this, DomainRoutingService::class.java).setAction("START").putExtra("config", config).putStringArrayListExtra("apps", ArrayList(apps.filter { it != packageName })).putExtra("whitelist", includeMode).putExtra("signal", callback))
        // The binding is used only to get onServiceDisconnected when the helper's process dies.
        check(bindService(Intent(this, DomainRoutingService::class.java).setAction("BIND_CONTROL"), connection, BIND_AUTO_CREATE)) { "Не удалось связать процесс маршрутизации" }
        // This polls every 100 ms for up to 20 s, about 200 checks. A stop request or a reported
        // failure throws at once. A timeout throws TimeoutCancellationException, which the retry
        // loop treats as a failed attempt.
        withTimeout(20_000) { while (!DomainRoutingService.ready.value) { if (stopRequested) error("Подключение отменено"); DomainRoutingService.failure.value?.let { error(it) }; delay(100) } }
    }

    /**
     * The notification text is picked in order: a disconnecting status first, then running, else
     * connecting.
     */
    private fun enterForeground() = startForeground(1, VpnNotifications.build(this, when { status.value.startsWith("Отключение") -> "Отключение VPN…"; running.value -> "Подключено · AmneziaWG"; else -> "Подключение AmneziaWG…" }))

    /**
     * backend and useRouting are fixed in onCreate, so a change to the routing policy takes effect
     * only in a new service instance.
     */
    private lateinit var backend: Backend
    private var useRouting = false

    override fun onCreate() {
        super.onCreate()
        StartupTrace.mark("AWG_CREATE"); enterForeground(); useRouting = RoutingPolicy.enabled(this); StartupTrace.mark(if (useRouting) "AWG_ROUTE_RULES" else "AWG_ROUTE_DIRECT")
        backend = if (useRouting) ProxyGoBackend(applicationContext, NoopTunnelActionHandler()) else GoBackend(applicationContext, NoopTunnelActionHandler())
    }
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        StartupTrace.mark("AWG_COMMAND_${intent?.action}")
        // epoch is null when the extra is absent, and a null epoch skips the ConnectionMode
        // checks.
        val epoch = if (intent?.hasExtra(ConnectionMode.CONTROL_EPOCH) == true) intent.getLongExtra(ConnectionMode.CONTROL_EPOCH, -1L) else null
        // A START whose epoch ConnectionMode rejects is dropped. The service stops itself only if
        // nothing is running or in progress.
        if (intent?.action == "START" && intent.hasExtra(ConnectionMode.CONTROL_EPOCH) && !ConnectionMode.accepts(intent.getLongExtra(ConnectionMode.CONTROL_EPOCH, -1L))) { if (!running.value && !busy.value) stopSelf(startId); return START_NOT_STICKY }
        if (intent?.action != "START") { stopRequested = true; status.value = "Отключение…"; if (routingConnection != null) runCatching { stopService(Intent(this, DomainRoutingService::class.java)) } }
        enterForeground()
        // While a start is in flight, a stop only flags it, and it also forwards STOP to
        // AutoVpnService unless this stop is automatic.
        if (busy.value) {
            if (intent?.action != "START") {
                stopRequested = true; status.value = "Отключение…"
                if (AutoVpnService.active.value && intent?.getBooleanExtra("automatic", false) != true) startService(Intent(this, AutoVpnService::class.java).setAction("STOP"))
            }
            return START_NOT_STICKY
        }
        if (intent?.action != "START") {
            // A manual stop while AutoVpnService is active is handed to that service, and nothing
            // is torn down here.
            if (AutoVpnService.active.value && intent?.getBooleanExtra("automatic", false) != true) { startService(Intent(this, AutoVpnService::class.java).setAction("STOP")); return START_NOT_STICKY }
            busy.value = true
            scope.launch { try { shutdownBackend() } finally { running.value = false; busy.value = false; status.value = "Отключено"; stopForeground(STOP_FOREGROUND_REMOVE); stopSelf() } }
            return START_NOT_STICKY
        }
        // A START while already running is ignored.
        if (running.value) return START_NOT_STICKY; LegacyUpdater.check(applicationContext); stopRequested = false; busy.value = true; status.value = "Подключение…"
        scope.launch { try { check(!VlessVpnService.running.value && !VlessVpnService.starting.value && !TunnelManager.running.value && !TunnelManager.starting.value) { "Отключите предыдущий VPN" }
                // Saved apps are comma-separated. Blank entries and packages that
                // getApplicationInfo cannot find are dropped, and include mode needs at least one
                // app left.
                val store = SettingsStore(applicationContext); val configuredApps = store.excludedApps.first().split(",").filter { it.isNotBlank() }.filter { packageName -> runCatching { packageManager.getApplicationInfo(packageName, 0) }.isSuccess }; val includeMode = store.isWhitelist.first(); check(!includeMode || configuredApps.isNotEmpty()) { "Выберите приложения для VPN" }
                val savedConfig = checkNotNull(AwgProfile.saved(applicationContext)) { "Добавьте .conf" }
                val appLine = if (includeMode) "IncludedApplications" else "ExcludedApplications"
                // Existing app lines are removed case-insensitively in every section, so the saved
                // profile cannot conflict with the stored list.
                val withoutAppRules = savedConfig.replace(Regex("(?im)^\\s*(IncludedApplications|ExcludedApplications)\\s*=.*$"), "")
                // For example, apps a and b in exclude mode turn "[Interface]" into "[Interface]"
                // followed by "ExcludedApplications = a,b". The match is exact and case-sensitive.
                val configWithApps = if (configuredApps.isEmpty()) withoutAppRules else withoutAppRules.replace("[Interface]", "[Interface]\n$appLine = ${configuredApps.joinToString(",")}")
                val config = AwgProfile.parse(configWithApps)
                if (!useRouting) changeBackendState(Tunnel.State.UP, config)
                else {
                // Free local port for the tunnel's SOCKS5 proxy
                val proxyPort = ServerSocket(0).use { it.localPort }; val proxyUser = "legacy"; val proxyPassword = UUID.randomUUID().toString()
                val proxyConfig = Config.Builder().setInterface(config.`interface`).addPeers(config.peers).addProxy(Socks5Proxy("127.0.0.1:$proxyPort", proxyUser, proxyPassword)).build()
                changeBackendState(Tunnel.State.UP, proxyConfig); status.value = "Применяем правила сайтов…"
                DomainRoutingService.failure.value = null; StartupTrace.mark("ROUTING_CONFIG_BEGIN"); val routingConfig = RoutingPolicy.xray(applicationContext, proxyPort, proxyUser, proxyPassword); StartupTrace.mark("ROUTING_CONFIG_END")
                // Two attempts with 400 ms between them. Coroutine cancellation other than the
                // routing wait's timeout is rethrown untouched, and each failed attempt is torn
                // down before the retry.
                for (attempt in 1..2) { check(!stopRequested && (epoch == null || ConnectionMode.accepts(epoch))) { "Подключение отменено" }; try { startRouting(routingConfig, configuredApps, includeMode); break } catch (exception: Exception) { if (exception is CancellationException && exception !is TimeoutCancellationException) throw exception; stopRouting(); if (attempt == 2 || stopRequested) throw exception; status.value = "Повторная подготовка VPN…"; delay(400); DomainRoutingService.failure.value = null } } }
                // The final check repeats the cancellation and epoch tests and also asks the
                // backend whether the tunnel is UP before running is set.
                check(!stopRequested && (epoch == null || ConnectionMode.accepts(epoch)) && backend.getState(tunnel) == Tunnel.State.UP) { "VPN не готов" }; running.value = true; StartupTrace.mark("AWG_ANDROID_READY", epoch); status.value = "Подключено"; getSystemService(NotificationManager::class.java).notify(1, VpnNotifications.build(this@AwgControlService, "Подключено · AmneziaWG"))
                TunnelManager.updateLog("awg_start", "AmneziaWG · туннель запущен; доступ в интернет требует проверки", 50, false)
            } catch (e: Exception) { val cancelled = stopRequested || epoch?.let { !ConnectionMode.accepts(it) } == true; shutdownBackend(); running.value = false; status.value = if (cancelled) "Отключено" else "Не удалось запустить AWG (${e.javaClass.simpleName})"; if (!cancelled) TunnelManager.updateLog("awg_error", status.value, 50, true); stopForeground(STOP_FOREGROUND_REMOVE); stopSelf()
            } finally {
            // If a stop arrived during a start that still succeeded, an automatic STOP is replayed
            // here, after busy is cleared, so it takes the teardown path.
            busy.value = false; if (stopRequested && running.value) onStartCommand(Intent(this@AwgControlService, AwgControlService::class.java).setAction("STOP").putExtra("automatic", true), 0, 0) } }
        return START_NOT_STICKY
    }
    override fun onBind(intent: Intent?): IBinder? = null
    /**
     * busy is set before the launch, so a DOWN callback during this shutdown does not call
     * stopSelf again. The scope is cancelled only after teardown ends.
     */
    override fun onDestroy() { stopRequested = true; busy.value = true; status.value = "Отключение…"; scope.launch { try { shutdownBackend() } finally { running.value = false; busy.value = false; status.value = "Отключено"; scope.cancel() } }; super.onDestroy() }

    companion object {
        /**
         * running means the tunnel is confirmed up, busy means a start or stop is in progress, and
         * status holds the text shown to the user.
         */
        val running = MutableStateFlow(false)
        val busy = MutableStateFlow(false)
        val status = MutableStateFlow("Отключено")
    }
}
