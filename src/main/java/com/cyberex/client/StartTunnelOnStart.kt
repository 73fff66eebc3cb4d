package com.cyberex.client

/** Start-command branch: starts the tunnel with the given params. */
internal class StartTunnelOnStart(
    private val service: TunnelService,
    private val params: TunnelParams
) {
    /**
     * Suspends the caller until startTunnel returns with these params.
     */
    suspend operator fun invoke() {
        service.startTunnel(params)
    }
}
