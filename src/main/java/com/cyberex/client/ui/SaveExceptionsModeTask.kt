/*
 * Saves the routing mode together with the selected packages, then reloads the VPN. The packages
 * are stored as one sorted, comma-separated string, and only IncludeSelected is stored as
 * whitelist mode true.
 */
package com.cyberex.client.ui

import com.cyberex.client.SettingsStore
import com.cyberex.client.TunnelManager

import kotlinx.coroutines.delay

internal suspend fun saveRoutingMode(settingsStore: SettingsStore, mode: RoutingMode, selectedPackages: Set<String>) =
    SaveExceptionsModeTask(settingsStore, mode, selectedPackages).run()

private class SaveExceptionsModeTask(
    private val settingsStore: SettingsStore,
    private val mode: RoutingMode,
    private val selectedPackages: Set<String>,
) {
    suspend fun run() {
        // Sorting makes equal sets give equal strings: {"b.app", "a.app"} becomes "a.app,b.app".
        val value =
            selectedPackages
                .sorted()
                .joinToString(separator = ",")
        val whitelistMode = mode == RoutingMode.IncludeSelected
        settingsStore.saveExceptionsMode(value, whitelistMode)
        // The reload starts only after the save has returned and this 300 ms pause has passed.
        delay(300L)
        TunnelManager.reloadVpn()
    }
}
