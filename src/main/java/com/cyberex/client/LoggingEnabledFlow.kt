/*
 * Turns each preferences snapshot from the wrapped flow into one Boolean, so collectors get a
 * value for every upstream emission.
 */
package com.cyberex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits whether logging is enabled, true when unset.
 */
class LoggingEnabledFlow(private val flow: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Nothing filters duplicates, so repeated snapshots with an unchanged flag emit the same
        // value again.
        flow.collect({ prefs -> collector.emit(prefs[SettingsStore.LOGGING_ENABLED] ?: true) })
    }
}
