/*
 * Stores each emitted string in SettingsStore.cachedTurnTransport, so the latest value wins.
 */
package com.cyberex.client

import kotlinx.coroutines.flow.FlowCollector

internal object TurnTransportSink : FlowCollector<String> {
    override suspend fun emit(value: String) {
        SettingsStore.cachedTurnTransport = value
    }
}
