/*
 * Thirty seconds after a process starts, checks whether that process is still current and has no
 * active worker. If so, it logs a diagnostic naming the startup stage where it stalled.
 */
package com.cyberex.client

import kotlinx.coroutines.delay

internal suspend fun runStartupDiagnostic(identity: TunnelManager.ProcessIdentity) {
    delay(30_000L)
    if (!TunnelManager.isCurrent(identity) || TunnelManager.activeWorkers.value > 0) return
    when (identity.startupProgress.stage()) {
        TunnelStartupStage.WAITING_FOR_CREDENTIALS -> TunnelManager.updateProcessLog(
            identity,
            "startup_waiting_credentials",
            "[ДИАГНОСТИКА] Rust-клиент запущен, но VK не выдал TURN-креды: проверьте сеть, токен и капчу",
            98,
            true
        )
        TunnelStartupStage.WAITING_FOR_TURN_OR_PEER -> TunnelManager.updateProcessLog(
            identity,
            "startup_waiting_turn",
            "[ДИАГНОСТИКА] TURN-креды получены, но ни один allocation/handshake с сервером не завершился",
            98,
            true
        )
        // A READY stage needs no diagnostic, even with no active workers.
        TunnelStartupStage.READY -> Unit
    }
}
