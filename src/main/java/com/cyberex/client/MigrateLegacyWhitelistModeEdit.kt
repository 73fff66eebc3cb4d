/*
 * One-time DataStore migration that turns per-profile whitelist selections into exclusion lists of
 * the remaining installed apps.
 */
package com.cyberex.client

import androidx.datastore.preferences.core.MutablePreferences

internal class MigrateLegacyWhitelistModeEdit(
    private val installedApps: Set<String>,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // Once the migrated flag is set, later runs return immediately, so no list is ever
        // inverted twice.
        if (preferences[SettingsStore.SPLIT_TUNNEL_WHITELIST_MIGRATED] == true) return
        // Only profiles 0 through 3 are checked.
        for (profile in 0 until 4) {
            val isWhitelistKey = SettingsStore.getProfileKey(SettingsStore.IS_WHITELIST, profile)
            val excludedAppsKey = SettingsStore.getProfileKey(SettingsStore.EXCLUDED_APPS, profile)
            if (preferences[isWhitelistKey] == true) {
                val selected = preferences[excludedAppsKey]
                    ?.split(",")
                    ?.filter(String::isNotEmpty)
                    ?.toSet()
                    ?: emptySet()
                // The selection becomes every installed app not in it, sorted and comma-joined;
                // e.g. installed {a, b, c} with stored "b" becomes "a,c".
                preferences[excludedAppsKey] = (installedApps - selected).sorted().joinToString(",")
            }
        }
        preferences[SettingsStore.SPLIT_TUNNEL_WHITELIST_MIGRATED] = true
    }
}
