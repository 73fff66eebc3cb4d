/*
 * Turns each upstream preferences snapshot into one emission of the stored theme mode string.
 */
package com.cyberex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ThemeModeFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect { prefs ->
            val mode = prefs[SettingsStore.THEME_MODE] ?: "system"
            collector.emit(mode)
        }
    }
}
