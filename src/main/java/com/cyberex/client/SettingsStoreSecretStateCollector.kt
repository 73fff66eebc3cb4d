/*
 * Maps each Preferences snapshot to the active profile's connection-password state and passes it
 * to the downstream collector.
 */
package com.cyberex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SettingsStoreSecretStateCollector(
    private val collector: FlowCollector<StoredSecret>,
    private val store: SettingsStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing profile index means profile 0.
        val profileIndex = value[SettingsStore.ACTIVE_PROFILE] ?: 0
        collector.emit(store.readConnectionPasswordState(value, profileIndex))
    }
}
