/*
 * Persists whether system apps are shown. saveShowSystemApps builds the task and runs it, and
 * unlike the app-list saves it does not reload the VPN.
 */
package com.cyberex.client.ui

import com.cyberex.client.SettingsStore

private class SaveShowSystemAppsTask(
    private val settingsStore: SettingsStore,
    private val enabled: Boolean,
) {
    suspend fun run() {
        settingsStore.saveShowSystemApps(enabled)
    }
}

internal suspend fun saveShowSystemApps(store: SettingsStore, show: Boolean) = SaveShowSystemAppsTask(store, show).run()
