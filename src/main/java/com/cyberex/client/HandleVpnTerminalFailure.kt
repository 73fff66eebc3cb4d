/*
 * Stops the tunnel after a terminal VPN failure, but only while running is still wanted.
 */
package com.cyberex.client

import kotlinx.coroutines.sync.withLock

internal suspend fun TunnelManager.handleVpnTerminalFailure() {
  startStopMutex.withLock {
    if (lifecycleState.isDesiredRunning()) stopLocked(processIdentity)
  }
}
