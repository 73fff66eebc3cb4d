/*
 * After a four-second pause, requests a transport restart only if the given process identity is
 * still current and the tunnel is running. The finally block clears the panel-restart flag on
 * every exit, including cancellation.
 */
package com.cyberex.client

import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay

internal suspend fun reconnectAfterPanelServerRestart(identity: TunnelManager.ProcessIdentity) {
    try {
        delay(4_000L)
        if (TunnelManager.isCurrent(identity) && TunnelManager.running.value) {
            TunnelManager.activeContext()?.let { context ->
                TunnelManager.requestTransportRestart(
                    context.applicationContext,
                    "panel_server_restart",
                    "[SERVER] Перезагрузка · переподключение"
                )
            }
        }
    } finally {
        TunnelManager.panelRestartPending.set(false)
        // Clears the job reference only if it still points at this coroutine, so a newer job
        // stored meanwhile keeps its reference.
        if (TunnelManager.panelRestartJob == currentCoroutineContext()[Job]) {
            TunnelManager.panelRestartJob = null
        }
    }
}
