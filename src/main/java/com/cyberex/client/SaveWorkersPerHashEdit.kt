package com.cyberex.client

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Returns an edit block; the value is normalized against the active profile's EXTRA_WORKERS cap
 * before it is stored.
 */
internal fun saveWorkersPerHashEdit(workersPerHash: Int): suspend (MutablePreferences) -> Unit = { preferences ->
    val profile = preferences[SettingsStore.ACTIVE_PROFILE] ?: 0
    val maxThreads = WorkerCountPolicy.defaultMaximum(preferences[SettingsStore.getProfileKey(SettingsStore.EXTRA_WORKERS, profile)] ?: false)
    preferences[SettingsStore.getProfileKey(SettingsStore.WORKERS_PER_HASH, profile)] = WorkerCountPolicy.normalize(workersPerHash, maxThreads)
}
