package com.cyberex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SettingsStoreDeployMainPasswordFlow(
    private val flow: Flow<Preferences>,
    private val store: SettingsStore,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Upstream is collected anew for every collector, one password per snapshot.
        flow.collect(SettingsStoreDeployMainPasswordCollector(collector, store))
    }
}
