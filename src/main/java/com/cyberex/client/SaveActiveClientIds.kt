package com.cyberex.client

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Stored under the active profile's key; profile 0 when none is saved.
 */
internal fun MutablePreferences.saveActiveClientIds(clientIds: String) {
    val profile = this[SettingsStore.ACTIVE_PROFILE] ?: 0
    this[SettingsStore.getProfileKey(SettingsStore.ACTIVE_CLIENT_IDS, profile)] = clientIds
}
