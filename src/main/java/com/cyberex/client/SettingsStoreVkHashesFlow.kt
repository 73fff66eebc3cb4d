package com.cyberex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps each [upstream] preferences snapshot to the active profile's
 *  `VK_HASHES` value (`""` when unset). */
internal class SettingsStoreVkHashesFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String> {
    /**
     * Each collection subscribes to [upstream] separately, with a new VK hashes collector each
     * time.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(SettingsStoreVkHashesCollector(collector))
    }
}
