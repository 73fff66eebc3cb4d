package com.cyberex.client

/** Restore whose start intent has no server or password: stops the tunnel with default arguments. */
internal class StopTunnelOnRestoreWithoutParams(
    private val service: TunnelService
) {
    /**
     * Suspends the caller until stopTunnel returns.
     */
    suspend operator fun invoke() {
        service.stopTunnel()
    }
}
