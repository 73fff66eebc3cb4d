package com.cyberex.client

/** Start-command branch: second stop, with default arguments. */
internal class StopTunnelOnStartTwo(
    private val service: TunnelService
) {
    /**
     * Same as the first stop branch; each call stops again.
     */
    suspend operator fun invoke() {
        service.stopTunnel()
    }
}
