/*
 * Maps each Preferences snapshot to the active profile's server peer port and forwards it
 * downstream.
 */
package com.cyberex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ServerPeerPortCollector(
    private val collector: FlowCollector<Int>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val activeProfile = value[SettingsStore.ACTIVE_PROFILE] ?: 0
    // An unset port yields 46000, unlike the listen port's default of 0.
    collector.emit(
        value[SettingsStore.getProfileKey(SettingsStore.SERVER_PEER_PORT, activeProfile)] ?: 46000,
    )
    }
}
