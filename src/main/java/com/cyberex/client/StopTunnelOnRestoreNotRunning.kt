package com.cyberex.client

/** Restore of a tunnel that was not running: stops the tunnel with default arguments. */
internal class StopTunnelOnRestoreNotRunning(
    private val service: TunnelService
) {
    /**
     * Suspends the caller until stopTunnel returns.
     */
    suspend operator fun invoke() {
        service.stopTunnel()
    }
}
