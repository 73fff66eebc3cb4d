package com.cyberex.client

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Per-profile flag keyed by the active profile, defaulting to profile 0.
 */
internal fun MutablePreferences.saveCyberexLinkMode(enabled: Boolean) {
    val profile = this[SettingsStore.ACTIVE_PROFILE] ?: 0
    this[SettingsStore.getProfileKey(SettingsStore.CYBEREX_LINK_MODE, profile)] = enabled
}
