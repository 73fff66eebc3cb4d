/*
 * Turns each Preferences snapshot into the active profile's manual-ports flag and forwards it
 * downstream.
 */
package com.cyberex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ManualPortsEnabledCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent profile index reads profile 0, and an absent flag emits false.
        val activeProfile = value[SettingsStore.ACTIVE_PROFILE] ?: 0
    collector.emit(
        value[SettingsStore.getProfileKey(SettingsStore.MANUAL_PORTS_ENABLED, activeProfile)] ?: false,
    )
    }
}
