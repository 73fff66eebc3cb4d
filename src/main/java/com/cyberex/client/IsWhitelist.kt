/*
 * Maps each preferences snapshot to the active profile's whitelist flag, so switching profiles
 * re-emits that profile's setting.
 */
package com.cyberex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Per-profile app whitelist mode; false when unset. */
val Flow<Preferences>.isWhitelist: Flow<Boolean>
    get() = map { preferences ->
        val profileId = preferences[SettingsStore.ACTIVE_PROFILE] ?: 0
        // An unset flag reads as false.
        preferences[SettingsStore.getProfileKey(SettingsStore.IS_WHITELIST, profileId)] ?: false
    }
