package com.cyberex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.FlowCollector

/**
 * Whether the app info actions section of the settings card is expanded; false when unset.
 */
val Flow<Preferences>.infoActionsExpanded: Flow<Boolean>
    get() = map { it[SettingsStore.INFO_ACTIONS_EXPANDED] ?: false }

/** Flow that maps each Preferences snapshot to a boolean value. */
class InfoProjectExpandedFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    /**
     * Each collect call starts a separate upstream collection, wrapping the downstream collector
     * in a new adapter.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(InfoProjectExpandedCollector(collector))
    }
}
