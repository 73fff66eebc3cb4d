package com.cyberex.client

/** Restore branch: stops the tunnel with default arguments. */
internal class StopTunnelOnRestoreOne(
    private val service: TunnelService
) {
    /**
     * Suspends the caller until stopTunnel returns.
     */
    suspend operator fun invoke() {
        service.stopTunnel()
    }
}
