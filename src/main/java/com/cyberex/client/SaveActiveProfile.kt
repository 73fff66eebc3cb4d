package com.cyberex.client

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.saveActiveProfile(profile: Int) {
    // Clamps to profiles 0..3, so 7 is saved as 3 and -1 as 0.
    this[SettingsStore.ACTIVE_PROFILE] = profile.coerceIn(0, 3)
}
