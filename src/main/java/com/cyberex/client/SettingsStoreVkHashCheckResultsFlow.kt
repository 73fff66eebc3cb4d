package com.cyberex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Passes each [upstream] preferences snapshot through [SettingsStoreVkHashCheckResultsCollector]. */
internal class SettingsStoreVkHashCheckResultsFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String> {
    /**
     * Every call wraps [collector] in a new check-results collector, so each collection reads [upstream]
     * on its own.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(SettingsStoreVkHashCheckResultsCollector(collector))
    }
}
