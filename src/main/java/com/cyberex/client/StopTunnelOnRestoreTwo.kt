package com.cyberex.client

/** Restore branch: second stop, with default arguments. */
internal class StopTunnelOnRestoreTwo(
    private val service: TunnelService
) {
    /**
     * Same call as the first restore stop.
     */
    suspend operator fun invoke() {
        service.stopTunnel()
    }
}
