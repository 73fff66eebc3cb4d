/*
 * Emits the active profile's TURN_TRANSPORT setting for each Preferences snapshot, reading profile
 * 0 when no active index is stored.
 */
package com.cyberex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TurnTransportFlow(private val source: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect { prefs ->
            val activeIdx = prefs[SettingsStore.ACTIVE_PROFILE] ?: 0
            val key = SettingsStore.getProfileKey(SettingsStore.TURN_TRANSPORT, activeIdx)
            val raw = prefs[key]
            // Only an exact "tcp_tls" is kept; null or any other value, including "TCP_TLS",
            // becomes "udp".
            collector.emit(if (raw == "tcp_tls") "tcp_tls" else "udp")
        }
    }
}
