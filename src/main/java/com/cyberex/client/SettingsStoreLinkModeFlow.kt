package com.cyberex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps each [upstream] preferences snapshot to the active profile's
 *  `CYBEREX_LINK_MODE` value (`false` when unset). */
internal class SettingsStoreLinkModeFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    /**
     * Each collect builds its own link-mode collector, so concurrent collectors of this flow share
     * no mapping state.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(SettingsStoreLinkModeCollector(collector))
    }
}
