/*
 * Turns each DataStore Preferences snapshot into the update-check interval in hours, so downstream
 * receives one Int per snapshot.
 */
package com.cyberex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class CheckIntervalHoursCollector(
    private val collector: FlowCollector<Int>
): FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key yields 24, so collectors never see null.
        collector.emit(value[SettingsStore.UPDATE_CHECK_INTERVAL_HOURS] ?: 24)
    }
}
