/*
 * Prepares tunnel parameters with a new session outside the lock. Then, under the start/stop
 * mutex, it stops the current process and starts a new one with those parameters and a fresh
 * restart epoch. transportRestartPending is cleared on every exit, including early returns and
 * exceptions.
 */
package com.cyberex.client

import android.content.Context
import kotlinx.coroutines.sync.withLock

internal suspend fun restartTransport(
    appContext: Context,
    logKey: String,
    command: Long,
    message: String
) {
    try {
        val params = TunnelManager.currentParams ?: return
        if (!TunnelManager.running.value) return
        // Catches a failed session setup so that it is logged instead of thrown.
        val prepared = runCatching { TunnelManager.withNewSession(params, appContext) }
        val nextParams = prepared.getOrNull()
        val error = prepared.exceptionOrNull()
        if (error != null) {
            // Only a network_swap restart restores the paused-for-no-network state on failure.
            if (logKey == "network_swap") {
                TunnelManager.pausedForNoNetwork.restore()
            }
            TunnelManager.updateLog(
                "${logKey}_epoch_error",
                "Ошибка обновления эпохи: ${TunnelManager.readableMessage(error)}",
                99,
                true
            )
            return
        }
        TunnelManager.startStopMutex.withLock {
            // Skip the restart if another lifecycle command or a new configuration arrived meanwhile
            if (TunnelManager.lifecycleCommand.get() != command ||
                !TunnelManager.running.value ||
                TunnelManager.currentParams != params
            ) {
                return@withLock
            }
            // A null epoch from requestRestart means no restart is allowed, so nothing is stopped.
            val epoch = TunnelManager.lifecycleState.requestRestart() ?: return@withLock
            TunnelManager.restartJob?.cancel()
            TunnelManager.restartJob = null
            TunnelManager.updateLog(logKey, message, 2, false)
            TunnelManager.terminateProcessLocked(TunnelManager.processIdentity)
            // nextParams is non-null here because any failure returned earlier.
            TunnelManager.currentParams = nextParams!!
            TunnelManager.startProcessLocked(appContext, nextParams, epoch)
        }
    } finally {
        TunnelManager.transportRestartPending.set(false)
    }
}
