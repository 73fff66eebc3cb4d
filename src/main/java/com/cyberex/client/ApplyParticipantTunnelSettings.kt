/*
 * Stores the VK hash list and a per-hash worker count in the active profile's slot, passing the
 * count through WorkerCountPolicy.normalize against a maximum chosen by that profile's
 * extra-workers flag.
 */
package com.cyberex.client

import androidx.datastore.preferences.core.MutablePreferences

/** Применяет VK-хэши и число воркеров на хэш к активному профилю. */
internal fun MutablePreferences.applyParticipantTunnelSettings(vkHashes: String, workersPerHash: Int) {
    val slot = this[SettingsStore.ACTIVE_PROFILE] ?: 0
    // A missing flag and a false flag both give false here, since `== true` turns the nullable
    // value into a plain Boolean.
    val extra = this[SettingsStore.getProfileKey(SettingsStore.EXTRA_WORKERS, slot)] == true
    val maximum = WorkerCountPolicy.defaultMaximum(extra)
    this[SettingsStore.getProfileKey(SettingsStore.VK_HASHES, slot)] = vkHashes
    this[SettingsStore.getProfileKey(SettingsStore.WORKERS_PER_HASH, slot)] =
        WorkerCountPolicy.normalize(workersPerHash, maximum)
}
