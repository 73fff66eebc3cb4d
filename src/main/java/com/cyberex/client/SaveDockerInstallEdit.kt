package com.cyberex.client

import androidx.datastore.preferences.core.MutablePreferences

/** Persists the Docker-install setting on the active profile. */
internal fun MutablePreferences.saveDockerInstallEdit(enabled: Boolean) {
    // Without a stored active profile, the setting goes to profile 0.
    val profile = this[SettingsStore.ACTIVE_PROFILE] ?: 0
    this[SettingsStore.getProfileKey(SettingsStore.DOCKER_INSTALL, profile)] = enabled
}
