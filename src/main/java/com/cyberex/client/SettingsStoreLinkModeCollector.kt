package com.cyberex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** Emits the active profile's link mode; profile 0 and `false` are the fallbacks. */
internal class SettingsStoreLinkModeCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    /**
     * Profile id and link mode are both read from one snapshot, so the value always matches that
     * snapshot's active profile.
     */
    override suspend fun emit(value: Preferences) {
        val id = value[SettingsStore.ACTIVE_PROFILE] ?: 0
        collector.emit(value[SettingsStore.profileKey(SettingsStore.CYBEREX_LINK_MODE, id)] ?: false)
    }
}
