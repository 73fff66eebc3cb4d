package com.cyberex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** Emits the active profile's VK hashes; profile 0 and `""` are the fallbacks. */
internal class SettingsStoreVkHashesCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<Preferences> {
    /**
     * Profile id and hashes come from the same snapshot; with no active profile stored, profile 0
     * is read.
     */
    override suspend fun emit(value: Preferences) {
        val id = value[SettingsStore.ACTIVE_PROFILE] ?: 0
        collector.emit(value[SettingsStore.profileKey(SettingsStore.VK_HASHES, id)] ?: "")
    }
}
