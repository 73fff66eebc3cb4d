/*
 * Stores the peer port under the active profile's key, using slot 0 when no active profile is
 * recorded.
 */
package com.cyberex.client

import androidx.datastore.preferences.core.MutablePreferences

/** Порт peer-сервера для активного профиля. */
internal fun MutablePreferences.applyServerPeerPort(peer: Int) {
    val slot = this[SettingsStore.ACTIVE_PROFILE] ?: 0
    this[SettingsStore.getProfileKey(SettingsStore.SERVER_PEER_PORT, slot)] = peer
}
