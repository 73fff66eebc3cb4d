package com.cyberex.client

/** Restore branch: third stop, with default arguments. */
internal class StopTunnelOnRestoreThree(
    private val service: TunnelService
) {
    /**
     * Same call as the earlier restore stops.
     */
    suspend operator fun invoke() {
        service.stopTunnel()
    }
}
