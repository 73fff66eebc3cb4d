/*
 * Routes user start and stop requests to the app's VPN and tunnel services, and stores the chosen
 * connection mode. A start takes an epoch from a shared request gate and passes it to
 * AutoVpnService in an extra, so epochs can later be checked with accepts. A stop hands the gate
 * its stop call, clears AutoVpnService's shared state and stops every backend service. vkIntent
 * builds the tunnel start intent from stored settings.
 */
package com.cyberex.client

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import kotlinx.coroutines.flow.first

object ConnectionMode {
    /**
     * Single gate shared by start, requestStop and accepts; the epoch from begin travels in the
     * CONTROL_EPOCH extra.
     */
    private val gate = ConnectionRequestGate()
    const val CONTROL_EPOCH = "control_epoch"
    fun accepts(epoch: Long) = gate.accepts(epoch)

    fun start(c: Context, mode: String? = null) {
        // When an update is required, only MainActivity is opened, so no epoch is taken and no
        // service starts.
        if (LegacyUpdater.requiredUpdate.value) {
            c.startActivity(Intent(c, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); return
        }
        // The epoch is taken once, so the trace mark and the service extra carry the same value.
        val requestEpoch = gate.begin()
        StartupTrace.mark("USER_START", requestEpoch)
        val intent = Intent(c, AutoVpnService::class.java).setAction("START").putExtra(CONTROL_EPOCH, requestEpoch)
        if (mode != null) intent.putExtra("mode", mode)
        // On Android 8 and later this call lets the service start from the background, but the
        // service must then call startForeground promptly.
        c.startForegroundService(intent)
    }

    fun requestStop(c: Context) {
        StartupTrace.mark("USER_STOP")
        gate.stop()
        // Shared state is reset before any service is stopped, so observers see the disconnecting
        // status right away.
        AutoVpnService.active.value = false; AutoVpnService.requestedMode.value = null; AutoVpnService.status.value = "Отключение…"
        // Read before any stopService call, so the fallback below uses the AWG state as it was
        // when the stop was requested.
        val awgWasOwned = AwgControlService.running.value || AwgControlService.busy.value
        if (awgWasOwned) { AwgControlService.busy.value = true; AwgControlService.status.value = "Отключение…" }
        c.stopService(Intent(c, AutoVpnService::class.java))
        c.stopService(Intent(c, DomainRoutingService::class.java))
        c.stopService(Intent(c, TunVpnService::class.java))
        c.stopService(Intent(c, VlessVpnService::class.java))
        // AWG control service was not running: stop the backend VPN service directly and reset the AWG state.
        if (!c.stopService(Intent(c, AwgControlService::class.java)) && awgWasOwned) {
            // runCatching keeps a failure to stop the backend by class name from aborting the rest
            // of requestStop.
            runCatching { c.stopService(Intent().setClassName(c, "org.amnezia.awg.backend.AbstractBackend\$VpnService")) }
            AwgControlService.running.value = false; AwgControlService.busy.value = false; AwgControlService.status.value = "Отключено"
        }
        // An active or transitioning tunnel gets a STOP action marked automatic so it can shut
        // down itself; an idle one is simply stopped.
        if (TunnelManager.running.value || TunnelManager.starting.value || TunnelManager.stopping.value || TunnelManager.autoPausedForWifi.value) {
            c.startService(Intent(c, TunnelService::class.java).setAction("STOP").putExtra("automatic", true))
        } else c.stopService(Intent(c, TunnelService::class.java))
    }

    /**
     * Only non-VPN networks with internet are counted, so the app's own tunnel is ignored. With
     * only Wi-Fi up, choose receives (true, false). A null choice becomes an empty string.
     */
    fun networkChoice(c: Context): String {
        val cm = c.getSystemService(ConnectivityManager::class.java)
        val networks = cm.allNetworks.mapNotNull(cm::getNetworkCapabilities)
            .filter { it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && it.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) }
        return AutoNetworkPolicy.choose(
            networks.any { it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) },
            networks.any { it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) }) ?: ""
    }

    /**
     * Falls back to "auto" when the preference is unset.
     */
    fun get(c: Context) = c.getSharedPreferences("connection_mode", 0).getString("mode", "auto") ?: "auto"

    /**
     * Saving the mode selects the AWG profile exactly when the value is "awg" and always deselects
     * the VLESS profile.
     */
    fun set(c: Context, value: String) {
        c.getSharedPreferences("connection_mode", 0).edit().putString("mode", value).apply()
        AwgProfile.select(c, value == "awg")
        VlessProfile.select(c, false)
    }

    /**
     * True while any backend is running or mid-transition, including a tunnel paused for Wi-Fi.
     */
    fun anyBusy() = TunVpnService.pendingStop.value || VkRoutingBridge.transitioning.value ||
        AwgControlService.running.value || AwgControlService.busy.value ||
        TunnelManager.running.value || TunnelManager.starting.value || TunnelManager.stopping.value ||
        TunnelManager.autoPausedForWifi.value ||
        VlessVpnService.running.value || VlessVpnService.starting.value || VlessVpnService.stopping.value

    /**
     * Sends STOP only to services that look active; unlike requestStop, it leaves the gate and
     * AutoVpnService untouched.
     */
    fun stopAll(c: Context) {
        if (AwgControlService.running.value || AwgControlService.busy.value)
            c.startService(Intent(c, AwgControlService::class.java).setAction("STOP").putExtra("automatic", true))
        if (TunnelManager.running.value || TunnelManager.starting.value || TunnelManager.stopping.value || TunnelManager.autoPausedForWifi.value)
            c.startService(Intent(c, TunnelService::class.java).setAction("STOP").putExtra("automatic", true))
        if (VlessVpnService.running.value || VlessVpnService.starting.value || VlessVpnService.recovering.value)
            c.startService(Intent(c, VlessVpnService::class.java).setAction("STOP"))
    }

    /**
     * Returns null when there is no connection source, when link mode is off, or when guest mode
     * has a blank hash.
     */
    suspend fun vkIntent(c: Context): Intent? {
        val settings = SettingsStore(c)
        val connection = resolveConnectionSource(settings) ?: return null
        if (!settings.cyberexLinkMode.first()) return null
        MobileConfiguration.prepare(c, settings)
        val guest = GuestVkProfile.isEnabled(c)
        // The ifBlank block returns null from vkIntent itself, not just from the lambda.
        val hash = if (guest) GuestVkProfile.hash(c).orEmpty().ifBlank { return null } else null
        return Intent(c, TunnelService::class.java).setAction("START")
            .putExtra("peer", connection.peer)
            .putExtra("vk_hashes", hash ?: connection.hashes)
            .putExtra("vk_hashes_from_link", guest || connection.hashesFromLink)
            .putExtra("secondary_vk_hash", if (guest) "" else settings.secondaryVkHash.first())
            .putExtra("workers_per_hash", settings.workersPerHash.first().toInt())
            .putExtra("port", 0)
            .putExtra("sni", settings.sni.first())
            .putExtra("connection_password", connection.password).putExtra("protocol", settings.protocol.first())
            .putExtra("vk_auth_mode", if (guest) "vkcalls" else settings.vkAuthMode.first())
            .putExtra("captcha_mode", settings.captchaMode.first())
            .putExtra("captcha_solve_method", settings.captchaSolveMethod.first())
            .putExtra("fingerprint", settings.selectedFingerprint.first())
            .putExtra("client_ids", settings.activeClientIds.first())
            .putExtra("obfs_mode", settings.obfsMode.first()).putExtra("turn_transport", settings.turnTransport.first())
    }
}
