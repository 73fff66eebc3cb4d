package com.cyberex.client

/** Restore branch: fourth stop, with default arguments. */
internal class StopTunnelOnRestoreFour(
    private val service: TunnelService
) {
    /**
     * Same call as the earlier restore stops.
     */
    suspend operator fun invoke() {
        service.stopTunnel()
    }
}
