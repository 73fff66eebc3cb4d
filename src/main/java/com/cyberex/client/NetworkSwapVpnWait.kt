package com.cyberex.client

import kotlinx.coroutines.delay

/** Polls every 500 ms until [TunnelManager.vpnReady] is set. */
internal suspend fun awaitVpnReady(): Boolean {
	// No timeout: suspends until cancelled if vpnReady never becomes true.
	while (!TunnelManager.vpnReady.value) {
		delay(500)
	}
	return true
}
