/*
 * Emits the active profile's OBFS_MODE value for each Preferences snapshot, reading profile 0 when
 * no active index is stored, and folds several stored values into "video".
 */
package com.cyberex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObfsModeFlow(private val source: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect { prefs ->
            val activeIdx = prefs[SettingsStore.ACTIVE_PROFILE] ?: 0
            val key = SettingsStore.getProfileKey(SettingsStore.OBFS_MODE, activeIdx)
            val raw = prefs[key]
            // Null, blank, "mix", "vkquic" and "callv2" all become "video"; any other string, such
            // as "foo", is emitted as stored.
            val mode = when {
                raw.isNullOrBlank() -> "video"
                raw == "mix" -> "video"
                raw == "vkquic" -> "video"
                raw == "callv2" -> "video"
                else -> raw
            }
            collector.emit(mode)
        }
    }
}
