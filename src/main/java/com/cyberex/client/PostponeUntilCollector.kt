/*
 * Converts each Preferences snapshot into the stored postpone-until value as a Long for the
 * wrapped collector.
 */
package com.cyberex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class PostponeUntilCollector(
    private val collector: FlowCollector<Long>
): FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset key emits 0L instead of null.
        collector.emit(value[SettingsStore.UPDATE_POSTPONE_UNTIL] ?: 0L)
    }
}
