/*
 * Maps each Preferences snapshot from the source flow to the active profile's auth mode, emitting
 * once per snapshot; an unset profile index reads profile 0.
 */
package com.cyberex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AuthModeFlow(private val source: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect { prefs ->
            val activeIdx = prefs[SettingsStore.ACTIVE_PROFILE] ?: 0
            val key = SettingsStore.getProfileKey(SettingsStore.VK_AUTH_MODE, activeIdx)
            val raw = prefs[key]
            // Only "legacy" and "auto_js" pass through; a missing or unknown stored value becomes
            // "vkcalls".
            val mode = when (raw) {
                "legacy" -> "legacy"
                "auto_js" -> "auto_js"
                else -> "vkcalls"
            }
            collector.emit(mode)
        }
    }
}
