package com.cyberex.client

import androidx.datastore.preferences.core.MutablePreferences

/** Persists the selected fingerprint on the active profile. */
internal fun MutablePreferences.saveFingerprintEdit(fingerprint: String) {
    // Without a stored active profile, the fingerprint goes to profile 0.
    val profile = this[SettingsStore.ACTIVE_PROFILE] ?: 0
    this[SettingsStore.getProfileKey(SettingsStore.SELECTED_FINGERPRINT, profile)] = fingerprint
}
