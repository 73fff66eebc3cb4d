package com.cyberex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits one false per upstream snapshot, so collectors still see a value each time preferences
 * change.
 */
class FalseFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Ignores the stored preferences and always reports false.
        upstream.collect { collector.emit(false) }
    }
}
