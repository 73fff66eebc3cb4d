/*
 * Waits delayMs, then starts the tunnel process for the given epoch while holding the start/stop
 * mutex.
 */
package com.cyberex.client

import android.content.Context
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock

internal suspend fun restartAfterDelay(
    delayMs: Long,
    epoch: Long,
    context: Context,
    params: TunnelParams
) {
    delay(delayMs)
    TunnelManager.startStopMutex.withLock {
        // Aborts if the epoch can no longer start or a process already exists.
        if (!TunnelManager.lifecycleState.canStart(epoch) || TunnelManager.process != null) return@withLock
        TunnelManager.restartJob = null
        TunnelManager.startProcessLocked(context, params, epoch)
    }
}
