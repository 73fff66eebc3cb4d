package com.cyberex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Whether the app info actions section of the settings card is expanded; false when unset.
 */
val Flow<Preferences>.infoActionsExpanded: Flow<Boolean>
    get() = map { it[SettingsStore.INFO_ACTIONS_EXPANDED] ?: false }
