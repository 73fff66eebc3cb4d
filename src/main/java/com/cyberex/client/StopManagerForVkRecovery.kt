package com.cyberex.client

/** VK call recovery: stops the tunnel manager with default arguments. */
internal class StopManagerForVkRecovery {
    /**
     * Suspends until the manager's stop finishes.
     */
    suspend operator fun invoke() {
        TunnelManager.stop()
    }
}
