package com.cyberex.client

/** Restore whose start intent could not be built: stops the tunnel with default arguments. */
internal class StopTunnelOnRestoreError(
    private val service: TunnelService
) {
    /**
     * Suspends the caller until stopTunnel returns.
     */
    suspend operator fun invoke() {
        service.stopTunnel()
    }
}
