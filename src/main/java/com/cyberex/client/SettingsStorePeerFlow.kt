package com.cyberex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps each [upstream] preferences snapshot to the active profile's
 *  `PEER` value (`""` when unset). */
internal class SettingsStorePeerFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String> {
    /**
     * Cold flow: every collect subscribes to [upstream] again through a new peer collector.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(SettingsStorePeerCollector(collector))
    }
}
