/*
 * Turns each Preferences snapshot into the extra-workers flag of the active profile and forwards
 * it downstream.
 */
package com.cyberex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ExtraWorkersCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Keyed by the active profile.
        val profile = value[SettingsStore.ACTIVE_PROFILE] ?: 0
        // A missing entry emits false; if no active profile is stored, profile 0's key is read.
        collector.emit(value[SettingsStore.profileKey(SettingsStore.EXTRA_WORKERS, profile)] ?: false)
    }
}
