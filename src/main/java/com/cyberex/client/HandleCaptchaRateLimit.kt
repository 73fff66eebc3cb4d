/*
 * Handles a captcha rate limit for one tunnel process while holding the start/stop mutex. If
 * workers are still active, it only logs and leaves them running. Otherwise it refreshes the
 * session, records a backoff, stops the process and the VPN service, and cancels both captcha web
 * views. It then starts the countdown and schedules a restart after the remaining pause.
 */
package com.cyberex.client

import android.content.Intent
import android.os.SystemClock
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

internal suspend fun handleCaptchaRateLimit(identity: TunnelManager.ProcessIdentity) {
    TunnelManager.startStopMutex.withLock {
        if (!TunnelManager.isCurrent(identity)) return
        if (TunnelManager.activeWorkers.value > 0) {
            TunnelManager.updateProcessLog(
                identity,
                "captcha_rate_limit_spare",
                "[VK] Капча ограничена для одного потока; работающие потоки сохранены.",
                60,
                replace = true
            )
            return
        }
        val context = TunnelManager.activeContext() ?: return
        val previous = TunnelManager.currentParams ?: return
        // Falls back to the old params if a new session could not be obtained
        val refreshed = runCatching { TunnelManager.withNewSession(previous, context) }.getOrDefault(previous)
        // Rechecked after the session refresh, because the identity or the worker count can change
        // while it runs.
        if (!TunnelManager.isCurrent(identity) || TunnelManager.activeWorkers.value > 0) return
        // A null result returns before anything is torn down; a non-null value is passed on to
        // scheduleRestartLocked.
        val updatedAt = TunnelManager.lifecycleState.requestRestart() ?: return
        TunnelManager.captchaBackoff.record(SystemClock.elapsedRealtime())
        TunnelManager.connectionIssue.value = "VK временно ограничил попытки капчи. Приложение делает паузу между запросами. Таймер не гарантирует снятия ограничения VK."
        TunnelManager.updateLog("captcha_rate_limit", "[VK] VK временно ограничил попытки капчи. Приложение делает паузу между запросами. Таймер не гарантирует снятия ограничения VK.", 1, true)
        TunnelManager.vpnReady.value = false
        TunnelManager.terminateProcessLocked(identity)
        runCatching { context.startService(Intent(context, TunVpnService::class.java).setAction("STOP")) }
        CaptchaWebViewManager.onTunnelStop()
        ManualCaptchaWebViewManager.cancelCaptcha()
        TunnelManager.starting.value = false
        // Left true, with starting false, while the pause runs before the scheduled restart.
        TunnelManager.running.value = true
        // Cancels any earlier countdown so that only one writes captchaRetrySeconds.
        TunnelManager.captchaCountdownJob?.cancel()
        TunnelManager.captchaCountdownJob = TunnelManager.scope.launch { captchaCountdown() }
        TunnelManager.currentParams = refreshed
        TunnelManager.scheduleRestartLocked(context, refreshed, updatedAt, TunnelManager.captchaPauseRemaining())
    }
}
