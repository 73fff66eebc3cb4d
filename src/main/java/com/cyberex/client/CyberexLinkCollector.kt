package com.cyberex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class CyberexLinkCollector(
    private val collector: FlowCollector<String>
): FlowCollector<Preferences> {
    /**
     * The profile index and link come from the same snapshot, so they never disagree mid-update.
     */
    override suspend fun emit(value: Preferences) {
        // Emits the link stored for the active profile (profile 0 if none is set)
        collector.emit(value[SettingsStore.getProfileKey(SettingsStore.CYBEREX_LINK, value[SettingsStore.ACTIVE_PROFILE] ?: 0)] ?: "")
    }
}
