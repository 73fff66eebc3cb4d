/*
 * Turns each upstream preferences snapshot into one Boolean emission of the dynamic-color setting.
 */
package com.cyberex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DynamicColorFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect { prefs ->
            val dynamic = prefs[SettingsStore.IS_DYNAMIC_COLOR] ?: false
            collector.emit(dynamic)
        }
    }
}
