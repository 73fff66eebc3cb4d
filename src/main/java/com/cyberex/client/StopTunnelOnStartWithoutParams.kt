package com.cyberex.client

/** A START without a server address or access password: stops the tunnel with default arguments. */
internal class StopTunnelOnStartWithoutParams(
    private val service: TunnelService
) {
    /**
     * Suspends the caller until stopTunnel returns.
     */
    suspend operator fun invoke() {
        service.stopTunnel()
    }
}
