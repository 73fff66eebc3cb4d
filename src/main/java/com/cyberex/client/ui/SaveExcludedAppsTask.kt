/*
 * Writes the excluded-app set as a sorted, comma-separated string, then reloads the VPN; both
 * persistSelection and ExceptionsTabDisposable save through this task.
 */
package com.cyberex.client.ui

import com.cyberex.client.SettingsStore
import com.cyberex.client.TunnelManager

internal class SaveExcludedAppsTask(
    private val settingsStore: SettingsStore,
    private val pending: Set<String>,
) {
    suspend fun run() {
        val value =
            pending
                .sorted()
                .joinToString(separator = ",")
        settingsStore.saveExcludedApps(value)
        TunnelManager.reloadVpn()
    }
}
