package com.cyberex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Passes each preferences snapshot through [SettingsStoreWebLoginCollector] (the deploy web login).
 */
class SettingsStoreWebLoginFlow(private val flow: Flow<Preferences>) : Flow<String> {
    /**
     * Each collection of this flow starts a new collection of the upstream preferences flow.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(SettingsStoreWebLoginCollector(collector))
    }
}
