/*
 * Stops the tunnel after a critical error, holding startStopMutex so the current-process check and
 * the stop cannot interleave with a start.
 */
package com.cyberex.client

import kotlinx.coroutines.sync.withLock

internal suspend fun TunnelManager.handleCriticalError(identity: TunnelManager.ProcessIdentity) {
  startStopMutex.withLock {
    if (isCurrent(identity)) {
      stopLocked(identity)
    }
  }
}
