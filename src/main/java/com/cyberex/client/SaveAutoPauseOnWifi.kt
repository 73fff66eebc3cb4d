package com.cyberex.client

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Global setting shared by every profile, not keyed by the active one.
 */
internal fun MutablePreferences.saveAutoPauseOnWifi(enabled: Boolean) {
    this[SettingsStore.AUTO_PAUSE_ON_WIFI] = enabled
}
