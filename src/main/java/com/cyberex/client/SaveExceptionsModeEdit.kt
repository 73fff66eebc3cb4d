package com.cyberex.client

import androidx.datastore.preferences.core.MutablePreferences

/** Persists excluded apps and blacklist-or-whitelist mode together on the active profile. */
internal fun MutablePreferences.saveExceptionsModeEdit(packages: String, isWhitelist: Boolean) {
    val profile = this[SettingsStore.ACTIVE_PROFILE] ?: 0
    // Both keys use the profile read once above, so they land on one profile.
    this[SettingsStore.getProfileKey(SettingsStore.EXCLUDED_APPS, profile)] = packages
    this[SettingsStore.getProfileKey(SettingsStore.IS_WHITELIST, profile)] = isWhitelist
    // This flag is global, not per profile, and is set on every exceptions edit.
    this[SettingsStore.SPLIT_TUNNEL_WHITELIST_MIGRATED] = true
}
