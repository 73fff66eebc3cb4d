/*
 * Keeps one automatic route between two tunnels, chosen from the device's non-VPN internet
 * networks. Network callbacks and the START intent both call schedule, which debounces, reads
 * networkChoice, stops every connection through ConnectionMode, waits for them to finish and then
 * starts AwgControlService or the VK intent. Each run carries a control epoch, and work whose
 * epoch ConnectionMode no longer accepts is dropped. The companion flows are state shared with
 * other components, and a combined flow rewrites the foreground notification while active is true.
 */
package com.cyberex.client

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.IBinder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Менеджер авто-режима: смотрит состояние сетей и выставляет маршрут
 * (mobile → VPN, wifi → AWG, иначе наши VPN не запускаем). Реальный VPN при этом поднимают
 * TunnelManager (VK) или AwgControlService (AWG).
 */
class AutoVpnService : Service() {

    /**
     * These flows live in the companion, so other components can read the requested mode, whether
     * automation runs and its last status text without binding to the service.
     */
    companion object {
        val requestedMode = MutableStateFlow<String?>(null) // "vk" | "awg" | null
        val active = MutableStateFlow(false)
        val status = MutableStateFlow("Мобильная сеть → VPN · Wi-Fi → AWG")
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var job: Job? = null
    private lateinit var cm: ConnectivityManager
    /**
     * scheduledNetwork and scheduledEpoch record what the pending job was launched for, and
     * schedule compares them to skip duplicate callbacks.
     */
    private var scheduledNetwork: String? = null
    private var scheduledEpoch = 0L
    /**
     * Epoch of the last accepted START; each launched job captures it and rechecks it after every
     * wait.
     */
    private var controlEpoch = 0L
    // Последний выставленный автомат-режим.
    private var target: String? = null
    // A mode asked for at START that the network would not pick (the AmneziaWG page's "awg" on mobile data).
    private var askedMode: String? = null

    /**
     * Every callback hands its work to scope on the main dispatcher, so schedule and the fields it
     * touches are used from one thread.
     */
    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(n: Network) { scope.launch { schedule() } }
        override fun onCapabilitiesChanged(n: Network, c: NetworkCapabilities) { scope.launch { schedule() } }
        override fun onLost(n: Network) { scope.launch { schedule() } }
    }

    override fun onCreate() {
        super.onCreate()
        cm = getSystemService(ConnectivityManager::class.java)
        // With NOT_VPN in the request, the service's own tunnels neither trigger these callbacks
        // nor count as an available network.
        cm.registerNetworkCallback(
            NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build(),
            callback
        )
        scope.launch {
            // The status text follows whichever tunnel is requested, and an AWG failure message
            // starting with "Не удалось" is shown unchanged.
            combine(
                AwgControlService.running,
                AwgControlService.busy,
                AwgControlService.status,
                TunnelManager.vpnReady,
                TunnelManager.transportReady
            ) { awgActive, awgBusy, awgStatus, vkVpnReady, vkTransportReady ->
                when {
                    requestedMode.value == "vk" ->
                        if (vkVpnReady && vkTransportReady) "Подключено · Мобильная сеть" else "Подключение мобильной сети…"
                    awgActive -> "Подключено · AmneziaWG"
                    awgBusy -> "Подключение AmneziaWG…"
                    awgStatus.startsWith("Не удалось") -> awgStatus
                    else -> "Подключение VPN…"
                }
            }.distinctUntilChanged().collect { text ->
                if (active.value) {
                    // The text is posted only while active is true, so nothing reaches the
                    // notification after automation stops.
                    getSystemService(NotificationManager::class.java)
                        .notify(1, VpnNotifications.build(this@AutoVpnService, text))
                }
            }
        }
    }

    private fun networkChoice(): String? {
        // A mode pinned at START overrides the network; otherwise only networks with both INTERNET
        // and NOT_VPN are counted.
        askedMode?.let { return it }
        val networks = cm.allNetworks.mapNotNull { val c = cm.getNetworkCapabilities(it) ?: return@mapNotNull null; if (c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && c.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) c else null }
        val wifi = networks.any { it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) }
        val mobile = networks.any { it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) }
        return AutoNetworkPolicy.choose(wifi, mobile)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action != "START") {
            // Any action other than START cancels the pending job, asks ConnectionMode to stop
            // every connection and ends the service.
            job?.cancel(); ConnectionMode.requestStop(this); stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(); return START_NOT_STICKY
        }
        val epoch = intent.getLongExtra(ConnectionMode.CONTROL_EPOCH, 0L)
        // An epoch that ConnectionMode does not accept belongs to an older request.
        if (!ConnectionMode.accepts(epoch)) {
            // Устаревший запуск ничего не гасит, а уже активный автомат продолжает работать.
            if (!active.value) stopSelf(startId)
            return START_NOT_STICKY
        }
        controlEpoch = epoch
        StartupTrace.mark("AUTO_RECEIVED", controlEpoch)
        startForeground(1, VpnNotifications.build(this, "Подключение VPN…"))
        // Clearing first makes the networkChoice call on the next line return the network's pick
        // rather than the previous pin. Example: if the network yields "vk" and the intent asks
        // for "awg", askedMode becomes "awg" and every later networkChoice returns it; an intent
        // asking for "vk" leaves it null, so the route keeps following the network.
        askedMode = null
        // A mode that the network itself picks (the main button's) keeps following the network.
        askedMode = intent.getStringExtra("mode")?.takeIf { it.isNotEmpty() && it != networkChoice() }
        // Берём актуальное состояние сети сразу, не дожидаясь события callback.
        requestedMode.value = networkChoice()
        active.value = true
        LegacyUpdater.check(applicationContext)
        // immediate skips both the duplicate check and the 2-second delay.
        schedule(immediate = true)
        return START_NOT_STICKY
    }

    private fun schedule(immediate: Boolean = false) {
        if (!active.value) return
        // Повторный callback той же сети в той же эпохе не перезапускает ожидающее переключение.
        val network = networkChoice()
        // Example: three callbacks arrive within two seconds for the same network and epoch; the
        // first launches the job and the other two return here. A different network cancels that
        // job and restarts the delay.
        if (!immediate && job?.isActive == true && scheduledEpoch == controlEpoch && scheduledNetwork == network) return
        scheduledNetwork = network
        scheduledEpoch = controlEpoch
        job?.cancel()
        job = scope.launch {
            try {
            val epoch = controlEpoch
            // Коалесцируем серию смены сетей в одно действие через ~2с тишины.
            StartupTrace.mark("NETWORK_DEBOUNCE_BEGIN", epoch)
            if (!immediate) delay(2000)
            StartupTrace.mark("NETWORK_DEBOUNCE_END", epoch)
            // A newer START or a stop during the delay makes the epoch stale, and this job then
            // does nothing.
            if (!ConnectionMode.accepts(epoch)) return@launch
            val choice = networkChoice()
            // A tunnel that already runs or starts for the chosen mode is left alone.
            requestedMode.value = choice
            // The tunnel is left alone only when an earlier switch already set target to this
            // choice and that tunnel is running or starting.
            if (choice == target && ((choice == "awg" && (AwgControlService.running.value || AwgControlService.busy.value)) || (choice == "vk" && (TunnelManager.running.value || TunnelManager.starting.value)))) return@launch
            // This is checked before stopAll, so a missing profile leaves the running tunnel
            // untouched.
            if (choice == "awg" && AwgProfile.saved(this@AutoVpnService) == null) {
                // Без профиля AWG текущий туннель не останавливаем.
                status.value = "Wi-Fi: добавьте конфигурацию AmneziaWG. Текущий туннель сохранён."
                return@launch
            }
            val vkIntent = if (choice == "vk") ConnectionMode.vkIntent(this@AutoVpnService) else null
            if (choice == "vk" && vkIntent == null) {
                // The mobile intent is checked before the current tunnel is stopped,
                // so the current tunnel is kept when it is missing.
                status.value = "Мобильная сеть: обновите конфигурацию мобильной сети. Текущий туннель сохранён."
                return@launch
            }
            status.value = "Переключаем подключение…"
            StartupTrace.mark("STOP_PREVIOUS_BEGIN", epoch)
            ConnectionMode.stopAll(this@AutoVpnService)
            // Ждём до 20 с, пока завершатся предыдущие подключения.
            val inactive = withTimeoutOrNull(20_000) {
                while (ConnectionMode.anyBusy()) delay(200)
                true
            } == true
            if (!inactive) {
                status.value = "Предыдущее подключение не завершилось. Отключите VPN и повторите."
                return@launch
            }
            StartupTrace.mark("STOP_PREVIOUS_END", epoch)
            // A newer schedule call can cancel this job during the wait; this check and the next
            // one stop a replaced job before it records target or starts a tunnel.
            ensureActive()
            if (!active.value || !ConnectionMode.accepts(epoch)) return@launch
            // target is set before the start, so the check above treats a later identical choice
            // as already handled.
            target = choice
            if (choice != null) ConnectionMode.set(this@AutoVpnService, choice)
            // The profile is read again because it can be removed during the wait.
            if (choice == "awg") {
                if (AwgProfile.saved(this@AutoVpnService) == null) {
                    status.value = "Wi-Fi: добавьте конфигурацию AmneziaWG"
                    return@launch
                }
                // The epoch travels with the intent, so the started service receives the same
                // control epoch as this job.
                startForegroundService(Intent(this@AutoVpnService, AwgControlService::class.java).setAction("START").putExtra("automatic", true).putExtra(ConnectionMode.CONTROL_EPOCH, epoch))
                status.value = "Wi-Fi → AmneziaWG"
            } else if (choice == "vk") {
                if (vkIntent == null) {
                    status.value = "Мобильная сеть: добавьте личную ссылку доступа"
                    return@launch
                }
                startForegroundService(vkIntent.putExtra(ConnectionMode.CONTROL_EPOCH, epoch))
                status.value = "Мобильная сеть → VPN"
            } else {
                status.value = "Ожидаем Wi-Fi или мобильную сеть"
            }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                status.value = "Не удалось переключить VPN. Отключите и подключите снова."
            }
        }
    }

    /**
     * active is cleared first, so callbacks still queued return at the top of schedule;
     * runCatching keeps a failed unregister from skipping scope.cancel and super.onDestroy.
     */
    override fun onDestroy() { active.value = false; job?.cancel(); runCatching { cm.unregisterNetworkCallback(callback) }; scope.cancel(); super.onDestroy() }
    override fun onBind(intent: Intent?): IBinder? = null
}
