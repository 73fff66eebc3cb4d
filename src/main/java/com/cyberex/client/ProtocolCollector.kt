/*
 * Maps each Preferences snapshot to the active profile's protocol string and forwards it
 * downstream.
 */
package com.cyberex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ProtocolCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val activeProfile = value[SettingsStore.ACTIVE_PROFILE] ?: 0
    // Emits "udp" when the active profile has no stored protocol.
    collector.emit(
        value[SettingsStore.getProfileKey(SettingsStore.PROTOCOL, activeProfile)] ?: "udp",
    )
    }
}
