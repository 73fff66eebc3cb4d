package com.cyberex.client

/** Restore with no connection to start: stops the tunnel with default arguments. */
internal class StopTunnelOnRestoreWithoutIntent(
    private val service: TunnelService
) {
    /**
     * Suspends the caller until stopTunnel returns.
     */
    suspend operator fun invoke() {
        service.stopTunnel()
    }
}
