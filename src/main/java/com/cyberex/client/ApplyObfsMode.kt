package com.cyberex.client

import androidx.datastore.preferences.core.MutablePreferences

/** Режим обфускации трафика, привязанный к активному профилю. */
internal fun MutablePreferences.applyObfsMode(mode: String) {
    // Falls back to slot 0 when no active profile is stored.
    val slot = this[SettingsStore.ACTIVE_PROFILE] ?: 0
    this[SettingsStore.getProfileKey(SettingsStore.OBFS_MODE, slot)] = mode
}
