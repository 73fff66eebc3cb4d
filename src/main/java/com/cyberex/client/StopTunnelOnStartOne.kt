package com.cyberex.client

/** Start-command branch: stops the tunnel with default arguments. */
internal class StopTunnelOnStartOne(
    private val service: TunnelService
) {
    /**
     * As an operator, invoke lets the branch be called like a function.
     */
    suspend operator fun invoke() {
        service.stopTunnel()
    }
}
