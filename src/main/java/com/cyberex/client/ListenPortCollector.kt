/*
 * Turns each Preferences snapshot into the active profile's listen port and forwards it to the
 * wrapped collector.
 */
package com.cyberex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ListenPortCollector(
    private val collector: FlowCollector<Int>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing profile index reads profile 0, and a missing port emits 0.
        val activeProfile = value[SettingsStore.ACTIVE_PROFILE] ?: 0
    collector.emit(
        value[SettingsStore.getProfileKey(SettingsStore.LISTEN_PORT, activeProfile)] ?: 0,
    )
    }
}
