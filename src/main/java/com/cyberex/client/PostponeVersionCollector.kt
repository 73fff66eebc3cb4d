/*
 * Converts each Preferences snapshot into the stored postponed version string for the wrapped
 * collector.
 */
package com.cyberex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class PostponeVersionCollector(
    private val collector: FlowCollector<String>
): FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent key emits an empty string, so the result is never null.
        collector.emit(value[SettingsStore.UPDATE_POSTPONE_VERSION] ?: "")
    }
}
