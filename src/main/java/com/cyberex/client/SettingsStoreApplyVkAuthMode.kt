/*
 * Normalizes and stores the active profile's VK auth mode, using profile 0 when none is set. It
 * then rewrites that profile's hash mode from the new auth mode, the old hash mode and whether a
 * VK access token is stored.
 */
package com.cyberex.client

import androidx.datastore.preferences.core.MutablePreferences

internal fun SettingsStore.applyVkAuthMode(preferences: MutablePreferences, mode: String) {
    val profileId = preferences[SettingsStore.ACTIVE_PROFILE] ?: 0
    // Unknown modes fall back to "vkcalls".
    val normalizedAuthMode =
        when (mode) {
            "legacy",
            "auto_js",
            -> mode
            else -> "vkcalls"
        }
    // For example, "auto_js" is kept as it is, while "oauth" is stored as "vkcalls".
    preferences[SettingsStore.getProfileKey(SettingsStore.VK_AUTH_MODE, profileId)] =
        normalizedAuthMode
    preferences[SettingsStore.getProfileKey(SettingsStore.VK_HASH_MODE, profileId)] =
        vkHashModeForAuthMode(
            normalizedAuthMode,
            preferences[SettingsStore.getProfileKey(SettingsStore.VK_HASH_MODE, profileId)],
            readSecret(
                preferences,
                SettingsStore.VK_ACCESS_TOKEN_ENCRYPTED,
                SettingsStore.VK_ACCESS_TOKEN,
                profileId,
            ).isNotBlank(),
        )
}
