package com.cyberex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** Emits the active profile's peer; profile 0 and `""` are the fallbacks. */
internal class SettingsStorePeerCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<Preferences> {
    /**
     * One peer is emitted per upstream snapshot, even when it equals the previous one.
     */
    override suspend fun emit(value: Preferences) {
        val id = value[SettingsStore.ACTIVE_PROFILE] ?: 0
        collector.emit(value[SettingsStore.profileKey(SettingsStore.PEER, id)] ?: "")
    }
}
