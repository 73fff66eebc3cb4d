package com.cyberex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** Emits the active profile's VK hash check results; profile 0 and `"{}"` are the fallbacks. */
internal class SettingsStoreVkHashCheckResultsCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val id = value[SettingsStore.ACTIVE_PROFILE] ?: 0
        collector.emit(value[SettingsStore.profileKey(SettingsStore.VK_HASH_CHECK_RESULTS, id)] ?: "{}")
    }
}
