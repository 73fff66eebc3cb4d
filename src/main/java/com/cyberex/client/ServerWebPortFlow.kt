package com.cyberex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits the server web port of the active profile, 46002 when unset.
 */
class ServerWebPortFlow(private val flow: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // Reads the port under the active profile's key (profile 0 when unset); an unset port
        // yields 46002.
        flow.collect({ prefs -> collector.emit(prefs[SettingsStore.getProfileKey(SettingsStore.SERVER_WEB_PORT, prefs[SettingsStore.ACTIVE_PROFILE] ?: 0)] ?: 46002) })
    }
}
