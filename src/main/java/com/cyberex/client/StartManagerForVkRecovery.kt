package com.cyberex.client

/** VK call recovery: starts the tunnel manager with the next params. */
internal class StartManagerForVkRecovery(
    private val service: TunnelService,
    private val next: TunnelParams,
) {
    suspend operator fun invoke() {
        // The application context outlives the service, so the manager never keeps the service
        // itself.
        TunnelManager.start(
            service.applicationContext,
            next,
            true,
        )
    }
}
