package com.cyberex.client

/** A START with a stale control epoch while no tunnel runs: stops the tunnel with default arguments. */
internal class StopTunnelOnStaleStart(
    private val service: TunnelService
) {
    /**
     * Suspends the caller until stopTunnel returns.
     */
    suspend operator fun invoke() {
        service.stopTunnel()
    }
}
