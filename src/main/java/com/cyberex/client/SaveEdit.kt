/*
 * DataStore edit that writes one set of connection settings into the active profile's keys in a
 * single edit.
 */
package com.cyberex.client

import androidx.datastore.preferences.core.MutablePreferences

internal class SaveEdit(
    private val peer: String,
    private val vkHashes: String,
    private val secondaryVkHash: String,
    private val workersPerHash: Int,
    private val protocol: String,
    private val listenPort: Int,
    private val sni: String,
    private val noDns: Boolean,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // Every key below is scoped to this profile, with 0 used when none is stored.
        val profile = preferences[SettingsStore.ACTIVE_PROFILE] ?: 0
        // The extra-workers flag comes from the same profile, defaults to false and decides the
        // ceiling that WorkerCountPolicy applies.
        val allowExtraWorkers =
            preferences[SettingsStore.getProfileKey(SettingsStore.EXTRA_WORKERS, profile)] ?: false
        val workerCeiling = WorkerCountPolicy.defaultMaximum(allowExtraWorkers)
        preferences[SettingsStore.getProfileKey(SettingsStore.PEER, profile)] = peer
        preferences[SettingsStore.getProfileKey(SettingsStore.VK_HASHES, profile)] = vkHashes
        preferences[SettingsStore.getProfileKey(SettingsStore.SECONDARY_VK_HASH, profile)] = secondaryVkHash
        // Only workersPerHash is normalized against the ceiling; every other value is stored
        // exactly as given.
        preferences[SettingsStore.getProfileKey(SettingsStore.WORKERS_PER_HASH, profile)] =
            WorkerCountPolicy.normalize(workersPerHash, workerCeiling)
        preferences[SettingsStore.getProfileKey(SettingsStore.PROTOCOL, profile)] = protocol
        preferences[SettingsStore.getProfileKey(SettingsStore.LISTEN_PORT, profile)] = listenPort
        preferences[SettingsStore.getProfileKey(SettingsStore.SNI, profile)] = sni
        preferences[SettingsStore.getProfileKey(SettingsStore.NO_DNS, profile)] = noDns
    }
}
