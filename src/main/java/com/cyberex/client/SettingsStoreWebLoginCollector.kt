/*
 * Emits the active profile's DEPLOY_WEB_LOGIN string from each Preferences snapshot, reading the
 * profile index from that same snapshot.
 */
package com.cyberex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SettingsStoreWebLoginCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val profileIndex = value[SettingsStore.ACTIVE_PROFILE] ?: 0
        // A missing key yields an empty string, never null.
        collector.emit(value[SettingsStore.getProfileKey(SettingsStore.DEPLOY_WEB_LOGIN, profileIndex)].orEmpty())
    }
}
