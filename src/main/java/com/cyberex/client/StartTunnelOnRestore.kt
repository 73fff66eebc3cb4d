/*
 * Invoking it runs the service's startTunnel with the params captured at construction.
 */
package com.cyberex.client

/** Restore-branch form of [StartTunnelOnStart]. */
internal class StartTunnelOnRestore(
    private val service: TunnelService,
    private val params: TunnelParams
) {
    suspend operator fun invoke() {
        service.startTunnel(params)
    }
}
