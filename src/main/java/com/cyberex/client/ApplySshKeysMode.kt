/*
 * Stores the SSH-keys flag in the active profile's slot, falling back to slot 0 when none is
 * recorded.
 */
package com.cyberex.client

import androidx.datastore.preferences.core.MutablePreferences

/** Режим SSH-ключей, привязанный к активному профилю. */
internal fun MutablePreferences.applySshKeysMode(enabled: Boolean) {
    val slot = this[SettingsStore.ACTIVE_PROFILE] ?: 0
    this[SettingsStore.getProfileKey(SettingsStore.SSH_KEYS_MODE, slot)] = enabled
}
