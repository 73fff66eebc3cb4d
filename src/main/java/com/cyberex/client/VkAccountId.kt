package com.cyberex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** The VK user id for the active profile; empty when unset. */
val Flow<Preferences>.vkAccountId: Flow<String>
    get() = map { preferences ->
        val profileId = preferences[SettingsStore.ACTIVE_PROFILE] ?: 0
        // The key is built from the active profile id, so each profile keeps its own user id.
        preferences[SettingsStore.getProfileKey(SettingsStore.VK_ACCESS_TOKEN_USER_ID, profileId)] ?: ""
    }
