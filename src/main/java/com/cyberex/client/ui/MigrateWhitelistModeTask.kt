/*
 * Wraps the settings store's legacy whitelist-mode migration in a task; migrateExcludedSettings
 * builds the task and runs it on each call.
 */
package com.cyberex.client.ui

import com.cyberex.client.SettingsStore

private class MigrateWhitelistModeTask(
    private val settingsStore: SettingsStore,
) {
    suspend fun run() {
        settingsStore.migrateLegacyWhitelistMode()
    }
}

internal suspend fun migrateExcludedSettings(store: SettingsStore) = MigrateWhitelistModeTask(store).run()
