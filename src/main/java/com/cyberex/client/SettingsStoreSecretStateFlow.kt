/*
 * Wraps a Preferences flow so that collecting it yields one StoredSecret per upstream snapshot.
 */
package com.cyberex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SettingsStoreSecretStateFlow(
    private val flow: Flow<Preferences>,
    private val store: SettingsStore,
) : Flow<StoredSecret> {
    override suspend fun collect(collector: FlowCollector<StoredSecret>) {
        // Each collect starts its own upstream collection with a new collector.
        flow.collect(SettingsStoreSecretStateCollector(collector, store))
    }
}
