package com.cyberex.client

import androidx.datastore.preferences.core.MutablePreferences

/** Persists the whitelist mode on the active profile. */
internal fun MutablePreferences.saveIsWhitelistEdit(enabled: Boolean) {
    // Without a stored active profile, the mode goes to profile 0.
    val profile = this[SettingsStore.ACTIVE_PROFILE] ?: 0
    this[SettingsStore.getProfileKey(SettingsStore.IS_WHITELIST, profile)] = enabled
    // Global flag, set again on every whitelist-mode edit.
    this[SettingsStore.SPLIT_TUNNEL_WHITELIST_MIGRATED] = true
}
