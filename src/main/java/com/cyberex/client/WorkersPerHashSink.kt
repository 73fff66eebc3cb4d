/*
 * Stores each emitted count in SettingsStore.cachedWorkersPerHash, so the latest value wins.
 */
package com.cyberex.client

import kotlinx.coroutines.flow.FlowCollector

internal object WorkersPerHashSink : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        SettingsStore.cachedWorkersPerHash = value
    }
}
