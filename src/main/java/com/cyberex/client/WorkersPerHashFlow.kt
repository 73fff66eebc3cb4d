package com.cyberex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class WorkersPerHashFlow(private val source: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect { preferences ->
            val profile = preferences[SettingsStore.ACTIVE_PROFILE] ?: 0
            // The cap depends on this profile's EXTRA_WORKERS flag, false when unset.
            val maxThreads = WorkerCountPolicy.defaultMaximum(preferences[SettingsStore.getProfileKey(SettingsStore.EXTRA_WORKERS, profile)] ?: false)
            // 18 is used when nothing has been stored for this profile.
            val saved = preferences[SettingsStore.getProfileKey(SettingsStore.WORKERS_PER_HASH, profile)] ?: 18
            // The read value goes through the same normalize step as saving, so reads match
            // writes.
            collector.emit(WorkerCountPolicy.normalize(saved, maxThreads))
        }
    }
}
