/*
 * Stores the excluded packages under the active profile's key and sets the global
 * whitelist-migrated flag.
 */
package com.cyberex.client

import androidx.datastore.preferences.core.MutablePreferences

/** Persists excluded apps on the active profile. */
internal fun MutablePreferences.saveExcludedAppsEdit(packages: String) {
    // When no active profile is stored, profile 0 is used.
    val profile = this[SettingsStore.ACTIVE_PROFILE] ?: 0
    this[SettingsStore.getProfileKey(SettingsStore.EXCLUDED_APPS, profile)] = packages
    this[SettingsStore.SPLIT_TUNNEL_WHITELIST_MIGRATED] = true
}
