package com.cyberex.client

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects the auto-pause-on-Wi-Fi setting, stores it on the service and
 * re-evaluates the Wi-Fi pause state on every change.
 */
internal class AutoPauseOnWifiCollector(
    private val service: TunnelService,
) : FlowCollector<Boolean> {
    /**
     * The setting is stored before reconciling, so the reconcile reads the new value rather than
     * the previous one.
     */
    override suspend fun emit(value: Boolean) {
        service.autoPauseOnWifiEnabled = value
        service.reconcileWifiAutoPause()
    }
}
