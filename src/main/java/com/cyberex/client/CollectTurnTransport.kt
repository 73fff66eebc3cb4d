/*
 * Suspends collecting turnTransport, handing every emitted value to TurnTransportSink.
 */
package com.cyberex.client

internal suspend fun SettingsStore.collectTurnTransport() {
    turnTransport.collect(TurnTransportSink)
}
