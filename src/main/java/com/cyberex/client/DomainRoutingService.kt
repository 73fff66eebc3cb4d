/*
 * Runs an Android VPN interface whose traffic is passed to a libv2ray core, driven by intents and
 * reporting progress through a ResultReceiver and two shared state flows. A START intent shows the
 * foreground notification, then an IO coroutine holding the mutex builds and establishes the tun,
 * sets up the native environment and starts the core on the tun's file descriptor. Every other
 * action, and destruction, sets closing and runs release under the same mutex, so setup and
 * teardown run one after the other. Setup checks closing between steps, so a stop that arrives
 * mid-start still ends with everything released.
 */
package com.cyberex.client

import android.content.Intent
import android.net.VpnService
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.os.Process
import android.os.ResultReceiver

import go.Seq

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import libv2ray.CoreCallbackHandler
import libv2ray.CoreController
import libv2ray.Libv2ray

class DomainRoutingService : VpnService() {
    private var core: CoreController? = null
    private var descriptor: ParcelFileDescriptor? = null
    private var signal: ResultReceiver? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lock = Mutex()
    /**
     * Set by every stop path before teardown. While it is true, a core shutdown counts as expected
     * and does not stop the owner service.
     */
    var closing = false
    /**
     * Holds only "vk" or "awg". It picks the service that stopOwner targets and the session name.
     */
    private var owner = "awg"

    private fun stopOwner() {
        StartupTrace.mark("ROUTING_STOP_OWNER")
        // Sends STOP with automatic=true to TunnelService when the owner is "vk", and to
        // AwgControlService otherwise.
        startService(Intent(this, if (owner == "vk") TunnelService::class.java else AwgControlService::class.java)
            .setAction("STOP").putExtra("automatic", true))
    }

    override fun onBind(intent: Intent?): IBinder? =
        if (intent?.action == "BIND_CONTROL") Binder() else super.onBind(intent)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Any action other than START tears down, including a null intent.
        if (intent?.action != "START") {
            StartupTrace.mark("ROUTING_STOP_COMMAND")
            closing = true
            scope.launch {
                lock.withLock { release() }
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
            return START_NOT_STICKY
        }
        signal = intent.getParcelableExtra("signal")
        StartupTrace.mark("ROUTING_COMMAND_RECEIVED")
        owner = if (intent.getStringExtra("owner") == "vk") "vk" else "awg"
        // Codes sent to the receiver: 2 with the pid here, 1 when ready, -1 with a message on
        // failure, and 0 from every release.
        signal?.send(2, Bundle().apply { putInt("pid", Process.myPid()) })
        startForeground(1, VpnNotifications.build(this, "Подключение VPN…"))
        closing = false
        scope.launch { lock.withLock {
            try {
                // A repeated START while a core exists keeps the current session. Only the new
                // receiver and owner are taken from the intent.
                if (core != null) return@withLock
                ready.value = false
                failure.value = null
                // Drops this app and any package the package manager cannot resolve, so ["a", own
                // package, "missing"] becomes ["a"].
                val packages = intent.getStringArrayListExtra("apps").orEmpty()
                    .filter { it != packageName }
                    .filter { runCatching { packageManager.getApplicationInfo(it, 0) }.isSuccess }
                val whitelist = intent.getBooleanExtra("whitelist", false)
                // With an empty list no app would be added as allowed, so this case is rejected as
                // an error.
                if (whitelist && packages.isEmpty()) throw IllegalStateException("Выберите приложения для VPN")
                val tun = Builder()
                    .setSession(if (owner == "vk") "Без помех · Мобильная сеть" else "Без помех · AWG")
                    .setMtu(1280).addAddress("172.19.0.1", 30).addRoute("0.0.0.0", 0)
                    .addDnsServer("172.19.0.2")
                    .addAddress("fdfe:dcba:9876::1", 126).addRoute("::", 0)
                // In whitelist mode only the listed apps use the tunnel. Otherwise this app and
                // the listed apps bypass it.
                if (whitelist) packages.forEach { tun.addAllowedApplication(it) }
                else { tun.addDisallowedApplication(packageName); packages.forEach(tun::addDisallowedApplication) }
                if (closing) return@withLock
                StartupTrace.mark("ANDROID_VPN_ESTABLISH_BEGIN")
                // establish returns null when the app is not prepared for VPN use, which is
                // reported as a missing permission.
                descriptor = tun.establish()?.also { StartupTrace.mark("ANDROID_VPN_ESTABLISH_END") }
                    ?: throw IllegalStateException("Нет разрешения Android VPN")
                StartupTrace.mark("ROUTING_NATIVE_ENV_BEGIN"); Seq.setContext(applicationContext)
                Libv2ray.initCoreEnv(filesDir.absolutePath, "")
                StartupTrace.mark("ROUTING_NATIVE_ENV_END")
                val config = checkNotNull(intent.getStringExtra("config")) { "Missing routing configuration" }
                core = Libv2ray.newCoreController(object : CoreCallbackHandler {
                    override fun startup() = 0L
                    // An unexpected core shutdown also stops the owning tunnel service.
                    override fun shutdown(): Long { if (!closing) stopOwner(); return 0L }
                    override fun onEmitStatus(code: Long, status: String?) = 0L
                })
                StartupTrace.mark("ROUTING_CORE_BEGIN")
                core!!.startLoop(config, descriptor!!.fd)
                StartupTrace.mark("ROUTING_CORE_END")
                // Give the core a moment to start before checking that it is running.
                delay(300)
                // Fails unless the core reports running and the tun descriptor is still valid.
                if (!core!!.isRunning || descriptor?.fileDescriptor?.valid() != true)
                    throw IllegalStateException("VPN interface is not ready")
                // A stop that arrived during startup undoes the new session instead of signalling
                // ready.
                if (closing) { release(); return@withLock }
                StartupTrace.mark("ROUTING_READY"); ready.value = true; signal?.send(1, Bundle.EMPTY)
            } catch (e: Exception) {
                // Any setup error publishes a failure message, sends -1, releases resources and
                // stops the service.
                failure.value = "Не удалось включить маршрутизацию (${e.javaClass.simpleName})"
                signal?.send(-1, Bundle().apply { putString("message", failure.value) })
                release(); stopForeground(STOP_FOREGROUND_REMOVE); stopSelf()
            }
        } }
        return START_NOT_STICKY
    }

    /**
     * Every caller holds the lock. Fields are cleared before stopping and closing, so a second
     * call finds nothing to release. Errors from stopLoop and close are swallowed, and 0 is sent
     * even when nothing was running.
     */
    private fun release() {
        StartupTrace.mark("ROUTING_RELEASE_BEGIN")
        ready.value = false
        val controller = core; core = null
        StartupTrace.mark("ROUTING_CORE_STOP_BEGIN")
        runCatching { controller?.stopLoop() }
        StartupTrace.mark("ROUTING_CORE_STOP_END")
        val tun = descriptor; descriptor = null
        runCatching { tun?.close() }
        signal?.send(0, Bundle.EMPTY)
        StartupTrace.mark("ROUTING_RELEASE_END")
    }

    /**
     * When the system revokes the VPN, the owner service is told to stop, and release is not
     * called here.
     */
    override fun onRevoke() { closing = true; stopOwner(); super.onRevoke() }
    override fun onDestroy() {
        StartupTrace.mark("ROUTING_DESTROY")
        closing = true
        // The scope is cancelled only after release finishes inside the same coroutine.
        scope.launch { lock.withLock { release() }; scope.cancel() }
        super.onDestroy()
    }
    companion object {
        /**
         * Both flows live in the companion object, so they are shared by every instance in the
         * process.
         */
        val ready = MutableStateFlow(false)
        val failure = MutableStateFlow(null as String?)
    }
}
