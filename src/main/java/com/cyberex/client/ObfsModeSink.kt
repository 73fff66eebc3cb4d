/*
 * Stores each emitted string in SettingsStore.cachedObfsMode, replacing the previous one.
 */
package com.cyberex.client

import kotlinx.coroutines.flow.FlowCollector

internal object ObfsModeSink : FlowCollector<String> {
    override suspend fun emit(value: String) {
        SettingsStore.cachedObfsMode = value
    }
}
