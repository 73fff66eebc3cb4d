/*
 * Emits the active profile's CAPTCHA_MODE value for each Preferences snapshot, reading profile 0
 * when no active index is stored.
 */
package com.cyberex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CaptchaModeFlow(private val source: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect { prefs ->
            val activeIdx = prefs[SettingsStore.ACTIVE_PROFILE] ?: 0
            val key = SettingsStore.getProfileKey(SettingsStore.CAPTCHA_MODE, activeIdx)
            // Any stored string passes through unchecked; only a missing key yields "auto".
            val raw = prefs[key] ?: "auto"
            collector.emit(raw)
        }
    }
}
