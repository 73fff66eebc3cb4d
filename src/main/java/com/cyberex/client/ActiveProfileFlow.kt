package com.cyberex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits one index for each preferences snapshot; a missing index reads as profile 0.
 */
class ActiveProfileFlow(private val source: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // The stored profile index is clamped to the range 0..3.
        source.collect { preferences -> collector.emit((preferences[SettingsStore.ACTIVE_PROFILE] ?: 0).coerceIn(0, 3)) }
    }
}
