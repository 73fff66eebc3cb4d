package com.cyberex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** The VK access token for the active profile, read through the store's readSecret. */
fun Flow<Preferences>.vkAccessToken(store: SettingsStore): Flow<String> =
    with(store) { map { preferences -> readVkAccessToken(preferences) } }
