package com.cyberex.client

import android.content.Intent
import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Abstract Unix socket on which the tunnel client takes the TUN (also named to the routing bridge). */
internal const val TUN_SOCKET_NAME = "cyberex_tun_uds"

/**
 * The Android VPN interface of the mobile tunnel. START (client_ip, dns, force_rebuild,
 * transport_generation) builds it, or keeps it when [TunRecoveryPolicy] allows, and hands its
 * descriptor to the client; with site rules on, [VkRoutingBridge] brings up the routed interface
 * instead. STOP tears it down.
 */
class TunVpnService : VpnService() {
    companion object {
        /** A teardown is in progress. */
        val pendingStop = MutableStateFlow(false)
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val lock = Mutex()
    private var descriptor: ParcelFileDescriptor? = null
    private var bridge: VkRoutingBridge? = null
    private var activeClientIp: String? = null
    private var activeDns: String? = null
    private var destroyed = false

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action != "START") {
            pendingStop.value = true
            scope.launch {
                lock.withLock { release() }
                pendingStop.value = false
                // A START that came in meanwhile keeps the service.
                stopSelf(startId)
            }
            return START_NOT_STICKY
        }
        val clientIp = intent.getStringExtra("client_ip").orEmpty()
        val dns = intent.getStringExtra("dns").orEmpty()
        val forceRebuild = intent.getBooleanExtra("force_rebuild", true)
        val generation = intent.getLongExtra("transport_generation", 0L)
        scope.launch { lock.withLock { establish(clientIp, dns, forceRebuild, generation) } }
        return START_NOT_STICKY
    }

    private suspend fun establish(clientIp: String, dns: String, forceRebuild: Boolean, generation: Long) {
        val identity = TunnelManager.processIdentity
        // A config of a client that has been replaced or stopped meanwhile is dropped.
        if (identity == null || identity.generation != generation) return
        val reuse = TunRecoveryPolicy.shouldReuse(
            hasInterface = descriptor != null || bridge != null,
            descriptorValid = descriptor?.fileDescriptor?.valid() ?: (bridge?.isUp() == true),
            serviceDestroyed = destroyed,
            forceRebuild = forceRebuild,
            activeClientIp = activeClientIp,
            activeDns = activeDns,
            requestedClientIp = clientIp,
            requestedDns = dns,
        )
        try {
            if (!reuse) {
                release()
                if (RoutingPolicy.enabled(this)) {
                    // Kept before it starts, so release() also ends a helper whose start failed.
                    VkRoutingBridge(applicationContext).also { bridge = it }.start(clientIp, dns)
                } else {
                    descriptor = build(clientIp, dns)
                }
                activeClientIp = clientIp
                activeDns = dns
            }
            // A kept interface goes to the new client as well.
            descriptor?.let { handOff(it) }
            TunnelManager.vpnReady.value = true
            TunnelManager.updateLog("tun_vpn", "[NET] VPN-интерфейс ${if (reuse) "сохранён" else "поднят"} · $clientIp", 10, false)
        } catch (e: Exception) {
            // A timeout of the routing bridge's waits is its failure; other cancellations pass on.
            if (e is CancellationException && e !is TimeoutCancellationException) throw e
            release()
            TunnelManager.onVpnTerminalFailure(TunnelManager.readableMessage(e))
        }
    }

    private suspend fun build(clientIp: String, dns: String): ParcelFileDescriptor {
        val settings = SettingsStore(applicationContext)
        val apps = settings.excludedApps.first().split(',').filter { it.isNotBlank() && it != packageName }
            .filter { runCatching { packageManager.getApplicationInfo(it, 0) }.isSuccess }
        val whitelist = settings.isWhitelist.first()
        // An empty allow list would route every app.
        check(!whitelist || apps.isNotEmpty()) { "Выберите приложения для VPN" }
        val builder = Builder().setSession("Без помех · Мобильная сеть").setMtu(1280)
            .addAddress(clientIp, 32).addRoute("0.0.0.0", 0)
        dns.split(',').map { it.trim() }.filter { it.isNotEmpty() }.forEach { builder.addDnsServer(it) }
        // The app and its tunnel client stay outside the VPN.
        if (whitelist) apps.forEach { builder.addAllowedApplication(it) }
        else (apps + packageName).forEach { builder.addDisallowedApplication(it) }
        return builder.establish() ?: error("Нет разрешения Android VPN")
    }

    /** Passes the TUN descriptor to the client listening on [TUN_SOCKET_NAME]. */
    private suspend fun handOff(tun: ParcelFileDescriptor) = withContext(Dispatchers.IO) {
        LocalSocket().use { socket ->
            socket.connect(LocalSocketAddress(TUN_SOCKET_NAME, LocalSocketAddress.Namespace.ABSTRACT))
            socket.setFileDescriptorsForSend(arrayOf(tun.fileDescriptor))
            socket.outputStream.apply { write(1); flush() }
        }
    }

    private suspend fun release() {
        TunnelManager.vpnReady.value = false
        bridge?.let { it.close(); it.awaitClosed() }
        bridge = null
        runCatching { descriptor?.close() }
        descriptor = null
        activeClientIp = null
        activeDns = null
    }

    override fun onRevoke() {
        startService(Intent(this, TunnelService::class.java).setAction("STOP").putExtra("automatic", true))
        super.onRevoke()
    }

    override fun onDestroy() {
        destroyed = true
        // The lock waits for a build in progress before the interface is released.
        scope.launch {
            lock.withLock { release() }
            scope.cancel()
        }
        super.onDestroy()
    }
}
