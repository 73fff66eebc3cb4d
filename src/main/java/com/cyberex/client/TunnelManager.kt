package com.cyberex.client

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.BufferedWriter
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** The tunnel client executable, shipped like libvkrouting.so in the native library directory. */
private const val CLIENT_BINARY = "libvkturn.so"

/**
 * Runs the mobile ("vk") tunnel: the native client as a child process that takes its parameters
 * as a JSON line and commands (PAUSE, RESUME, CAPTCHA:…) on stdin, and reports on stdout in lines
 * that [TunnelEventParser] reads. TUNCONF brings up [TunVpnService]; the state flows drive the UI,
 * the services, the tile and the widget.
 */
object TunnelManager {
    /** The tunnel is wanted or on; it stays true through a captcha pause. */
    val running = MutableStateFlow(false)
    val starting = MutableStateFlow(false)
    val stopping = MutableStateFlow(false)
    /** The Android VPN interface is up. */
    val vpnReady = MutableStateFlow(false)
    val autoPausedForWifi = MutableStateFlow(false)
    val activeWorkers = MutableStateFlow(0)
    val connectionIssue = MutableStateFlow<String?>(null)
    val captchaRetrySeconds = MutableStateFlow(0)
    /** Error log entries since the logs page was last opened. */
    val unreadErrors = MutableStateFlow(0)
    private val hasSeenVkDc = MutableStateFlow(false)
    private val hasConnectedEstablished = MutableStateFlow(false)

    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val transportReady: StateFlow<Boolean> =
        combine(hasSeenVkDc, hasConnectedEstablished, starting, stopping, ::tunnelReady)
            .stateIn(scope, SharingStarted.Eagerly, false)

    internal val startStopMutex = Mutex()
    internal val lifecycleCommand = AtomicLong()
    internal val lifecycleState = TunnelLifecycleState()
    internal val pausedForNoNetwork = NetworkPauseGate()
    internal val captchaBackoff = CaptchaBackoff()
    internal val transportRestartPending = AtomicBoolean(false)
    internal val panelRestartPending = AtomicBoolean(false)
    @Volatile internal var currentParams: TunnelParams? = null
    @Volatile internal var process: Process? = null
    @Volatile internal var processIdentity: ProcessIdentity? = null
    @Volatile internal var activeSettingsStore: SettingsStore? = null
    internal var restartJob: Job? = null
    internal var panelRestartJob: Job? = null
    internal var captchaCountdownJob: Job? = null
    /** Set by a running TunnelService: what to do when the client exits by itself. */
    @Volatile internal var processLostHandler: (() -> Unit)? = null
    internal val logs: SnapshotStateList<LogEntry> = mutableStateListOf()
    @Volatile private var context: Context? = null
    @Volatile private var tunConfig: String? = null
    @Volatile private var loggingEnabled = true
    private var connectionTimeoutJob: Job? = null
    private var runningObserver: Job? = null
    private val pendingLogs = mutableListOf<Pair<LogEntry, Boolean>>()
    private var logFlushJob: Job? = null

    /** One started client process; handlers check [isCurrent] so a replaced process changes nothing. */
    internal class ProcessIdentity(val generation: Long, val params: TunnelParams, val process: Process) {
        val startupProgress = TunnelStartupProgress()
        val unavailableManualHashes: MutableSet<String> = mutableSetOf()
        val writer: BufferedWriter = process.outputStream.bufferedWriter()
    }

    init {
        scope.launch { combine(hasSeenVkDc, hasConnectedEstablished) { dc, established -> dc || established }.collect(StartingResetCollector) }
        scope.launch {
            transportReady.collect { ready ->
                if (ready) {
                    connectionTimeoutJob?.cancel()
                    captchaBackoff.reset()
                }
            }
        }
    }

    internal suspend fun start(context: Context, params: TunnelParams, budgetActive: Boolean = true) {
        val appContext = context.applicationContext
        startStopMutex.withLock {
            lifecycleCommand.incrementAndGet()
            this.context = appContext
            val settings = SettingsStore(appContext).also { activeSettingsStore = it }
            if (runningObserver == null) runningObserver = scope.launch { observeRunningState(appContext) }
            loggingEnabled = settings.loggingEnabled.first()
            restartJob?.cancel()
            terminateProcessLocked(processIdentity)
            connectionIssue.value = null
            pausedForNoNetwork.reset()
            stopping.value = false
            starting.value = true
            running.value = true
            val epoch = lifecycleState.begin()
            val session = try {
                withNewSession(params, appContext)
            } catch (e: Exception) {
                updateLog("critical_start_error", "[ERR] Не удалось подготовить сессию: ${readableMessage(e)}", 99, true)
                stopLocked(null)
                return
            }
            currentParams = session
            settings.saveTunnelWasRunning(true)
            updateLog("tunnel_start", "[LOG] Запуск туннеля · ${session.peer}", 3, false)
            startProcessLocked(appContext, session, epoch)
        }
        connectionTimeoutJob?.cancel()
        connectionTimeoutJob = scope.launch { watchConnectionTimeout(budgetActive) }
    }

    suspend fun stop() {
        startStopMutex.withLock { stopLocked(processIdentity) }
    }

    /** Ends the tunnel; the caller holds [startStopMutex]. */
    internal suspend fun stopLocked(identity: ProcessIdentity?) {
        lifecycleCommand.incrementAndGet()
        lifecycleState.end()
        stopping.value = true
        listOf(restartJob, panelRestartJob, captchaCountdownJob, connectionTimeoutJob).forEach { it?.cancel() }
        restartJob = null
        terminateProcessLocked(identity)
        currentParams = null
        tunConfig = null
        context?.let { runCatching { it.startService(Intent(it, TunVpnService::class.java).setAction("STOP")) } }
        CaptchaWebViewManager.onTunnelStop()
        ManualCaptchaWebViewManager.cancelCaptcha()
        runCatching { activeSettingsStore?.saveTunnelWasRunning(false) }
        pausedForNoNetwork.reset()
        vpnReady.value = false
        captchaRetrySeconds.value = 0
        running.value = false
        starting.value = false
        stopping.value = false
    }

    /** Starts the client for [params]; a failure is logged and ends the tunnel. */
    internal suspend fun startProcessLocked(context: Context, params: TunnelParams, epoch: Long) {
        if (!lifecycleState.canStart(epoch)) return
        try {
            val hashes = params.vkHashes.split(',').filter { it.isNotBlank() }
            val resolved = VkAutoCallsManager.resolve(settings(context), params, hashes)
            replayPendingVkAutoLogs()
            if (resolved == null) {
                scope.launch { stop() }
                return
            }
            val binary = File(context.applicationInfo.nativeLibraryDir.orEmpty(), CLIENT_BINARY)
            check(binary.isFile) { "Нет клиента туннеля для этого устройства" }
            val started = ProcessBuilder(binary.absolutePath).redirectErrorStream(true).start()
            val identity = ProcessIdentity(params.generation, params, started)
            process = started
            processIdentity = identity
            identity.writer.apply { write(params.configLine(resolved)); newLine(); flush() }
            scope.launch { readProcess(identity) }
            scope.launch { runStartupDiagnostic(identity) }
        } catch (e: Exception) {
            updateLog("binary_error", "[ERR] Клиент туннеля не запустился: ${readableMessage(e)}", 99, true)
            scope.launch { stop() }
        }
    }

    internal fun terminateProcessLocked(identity: ProcessIdentity?) {
        identity ?: return
        if (processIdentity === identity) {
            processIdentity = null
            process = null
            activeWorkers.value = 0
            hasSeenVkDc.value = false
            hasConnectedEstablished.value = false
        }
        // Closing stdin lets the client end by itself; it is killed if it is still alive after 2 s.
        runCatching { identity.writer.close() }
        identity.process.destroy()
        scope.launch { if (!identity.process.waitFor(2, TimeUnit.SECONDS)) identity.process.destroyForcibly() }
    }

    internal fun isCurrent(identity: ProcessIdentity): Boolean = identity === processIdentity

    internal fun activeContext(): Context? = context

    private fun settings(context: Context): SettingsStore =
        activeSettingsStore ?: SettingsStore(context).also { activeSettingsStore = it }

    /** A new session id and connection generation for the same parameters. */
    internal suspend fun withNewSession(params: TunnelParams, context: Context): TunnelParams {
        val generation = settings(context).reserveConnectionGeneration(System.currentTimeMillis() / 1_000, params.generation + 1)
        return params.copy(sessionId = newTunnelSessionId(), generation = generation)
    }

    private suspend fun readProcess(identity: ProcessIdentity) {
        try {
            identity.process.inputStream.bufferedReader().use { reader ->
                while (true) handleProcessLine(identity, reader.readLine() ?: break)
            }
        } catch (_: IOException) {
        }
        // Reaching the end while still current means the client exited by itself.
        val lost = startStopMutex.withLock {
            if (!isCurrent(identity)) return
            updateProcessLog(identity, "process_exit", "[ERR] Клиент туннеля завершился", 99, true)
            terminateProcessLocked(identity)
            lifecycleState.isDesiredRunning()
        }
        if (lost) processLostHandler?.invoke() ?: stop()
    }

    /** Handles one client line; lines of a replaced process are dropped. */
    internal suspend fun handleProcessLine(identity: ProcessIdentity, line: String) {
        if (!isCurrent(identity)) return
        when (val event = TunnelEventParser.parse(line)) {
            null -> if (line.isNotBlank()) updateProcessLog(identity, "client_malformed", "[ERR] Непонятная строка клиента: ${line.take(120)}", 90, true)
            is TunnelEventParser.Event.TunnelConfig -> handleTunnelConfig(identity, event.config)
            is TunnelEventParser.Event.CredentialsReceived ->
                updateProcessLog(identity, "turn_credentials", "[TURN] Получены TURN-креды: ${identity.startupProgress.credentialReceived()}", 20, replace = true)
            is TunnelEventParser.Event.VkDcSeen -> hasSeenVkDc.value = true
            TunnelEventParser.Event.Established -> {
                identity.startupProgress.streamReady()
                hasConnectedEstablished.value = true
                updateProcessLog(identity, "established", "[OK] Соединение с сервером установлено", 10, replace = true)
            }
            is TunnelEventParser.Event.Workers -> activeWorkers.value = event.count
            is TunnelEventParser.Event.CaptchaRequest -> handleCaptchaEvent(identity, event)
            is TunnelEventParser.Event.CaptchaRateLimit -> {
                updateProcessLog(identity, "captcha_limit_line", "[ERR] ${event.message}", 60, true)
                handleCaptchaRateLimit(identity)
            }
            is TunnelEventParser.Event.CallUnavailable -> {
                // Added first, so the count of remaining hashes in the handler sees this one gone.
                synchronized(identity.unavailableManualHashes) { identity.unavailableManualHashes += event.hash.trim() }
                updateProcessLog(identity, "call_unavailable_${event.hash}", "[VK] Звонок недоступен: ${event.hash}", 40, true)
                handleUnavailableVkCall(event, identity.params, identity)
            }
            TunnelEventParser.Event.ServerRestart -> if (panelRestartPending.compareAndSet(false, true)) {
                panelRestartJob = scope.launch { reconnectAfterPanelServerRestart(identity) }
            }
            is TunnelEventParser.Event.Fatal -> {
                connectionIssue.value = LegacyDiagnostics.explain(event.message)
                updateProcessLog(identity, "client_fatal", "[ERR] ${event.message}", 99, true)
                handleCriticalError(identity)
            }
            is TunnelEventParser.Event.Log -> updateProcessLog(
                identity, "client_${event.level}_${event.message}", "[${event.level}] ${event.message}", 50, event.level == LogLevel.ERR,
            )
        }
    }

    internal fun writeProcessCommand(identity: ProcessIdentity, command: String, errorKey: String) {
        if (!isCurrent(identity)) return
        try {
            synchronized(identity.writer) { identity.writer.apply { write(command); newLine(); flush() } }
        } catch (e: IOException) {
            updateProcessLog(identity, errorKey, "[ERR] Клиент не принял команду: ${readableMessage(e)}", 99, true)
        }
    }

    /** TUNCONF from the current client: the VPN interface may be kept if its address is unchanged. */
    internal fun ensureVpnStarted(configStr: String, identity: ProcessIdentity) {
        if (!isCurrent(identity)) return
        tunConfig = configStr
        reloadVpn(configStr, forceRebuild = false)
    }

    /** Rebuilds the VPN interface with the current settings (apps, routing). */
    fun reloadVpn() {
        val config = tunConfig ?: return
        if (running.value) reloadVpn(config)
    }

    /** A client error the tunnel cannot go on with: the VPN interface or routing went away. */
    fun onVpnTerminalFailure(reason: String) {
        vpnReady.value = false
        updateLog("tun_vpn_error", "[ERR] VPN остановлен: $reason", 99, true)
        scope.launch { handleVpnTerminalFailure() }
    }

    internal fun handleCaptchaSolve(mode: String, redirectUri: String, sessionToken: String, identity: ProcessIdentity) {
        val context = activeContext() ?: return
        updateProcessLog(identity, "captcha_request", "[VK] Нужна капча ($mode)", 30, replace = true)
        if (mode == "wv" || mode == "auto") CaptchaWebViewManager.solve(context, identity, redirectUri, sessionToken)
        else ManualCaptchaWebViewManager.show(identity, redirectUri, sessionToken)
    }

    /** Hands a solved captcha back to the client that asked for it. */
    internal fun answerCaptcha(identity: ProcessIdentity, sessionToken: String, successToken: String) =
        writeProcessCommand(identity, "CAPTCHA:$sessionToken:$successToken", "captcha_answer_error")

    fun requestTransportRestart(context: Context, logKey: String, message: String) {
        if (!transportRestartPending.compareAndSet(false, true)) return
        val command = lifecycleCommand.get()
        scope.launch { restartTransport(context.applicationContext, logKey, command, message) }
    }

    internal fun scheduleRestartLocked(context: Context, params: TunnelParams, epoch: Long, delayMs: Long) {
        restartJob?.cancel()
        restartJob = scope.launch { restartAfterDelay(delayMs, epoch, context, params) }
    }

    internal fun captchaPauseRemaining(): Long = captchaBackoff.remaining(SystemClock.elapsedRealtime())

    internal fun readableMessage(error: Throwable): String = error.message?.takeIf { it.isNotBlank() } ?: error.javaClass.simpleName

    /** Adds or updates the entry under [key]; repeats raise its count. */
    fun updateLog(key: String, message: String, priority: Int, isError: Boolean) = record(key, message, priority, isError, false)

    /** As [updateLog], only for the current process; [replace] keeps the count at 1. */
    internal fun updateProcessLog(identity: ProcessIdentity, key: String, message: String, priority: Int, isError: Boolean = false, replace: Boolean = false) {
        if (isCurrent(identity)) record(key, message, priority, isError, replace)
    }

    private fun record(key: String, message: String, priority: Int, isError: Boolean, replace: Boolean) {
        if (isError) connectionFailureMessage(key)?.let { connectionIssue.value = it }
        if (!loggingEnabled) return
        val level = LogLevel.entries.firstOrNull { message.startsWith("[${it.name}]") } ?: if (isError) LogLevel.ERR else null
        synchronized(pendingLogs) {
            pendingLogs += LogEntry(key, message, 1, priority, isError, level) to replace
            if (logFlushJob == null) logFlushJob = scope.launch { flushLogsAfterDelay() }
        }
    }

    internal fun flushPendingLogs() {
        val batch = synchronized(pendingLogs) { pendingLogs.toList().also { pendingLogs.clear(); logFlushJob = null } }
        batch.forEach { (entry, replace) ->
            val index = logs.indexOfFirst { it.key == entry.key }
            if (index < 0) logs += entry else logs[index] = entry.copy(count = if (replace) 1 else logs[index].count + 1)
            if (entry.isError) unreadErrors.value += 1
        }
    }

    /** The logs page's clear button; the body is ClearLogs.kt. */
    fun clearLogs() = com.cyberex.client.clearLogs()

    fun setLoggingEnabled(enabled: Boolean) {
        loggingEnabled = enabled
    }

    fun clearUnreadErrors() {
        unreadErrors.value = 0
    }
}
