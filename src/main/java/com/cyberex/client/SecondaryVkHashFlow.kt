package com.cyberex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Any preferences change re-emits, so switching profiles switches the emitted hash.
 */
class SecondaryVkHashFlow(private val source: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect { preferences ->
            val profile = preferences[SettingsStore.ACTIVE_PROFILE] ?: 0
            // An unset hash emits an empty string, never null.
            collector.emit(preferences[SettingsStore.getProfileKey(SettingsStore.SECONDARY_VK_HASH, profile)] ?: "")
        }
    }
}
