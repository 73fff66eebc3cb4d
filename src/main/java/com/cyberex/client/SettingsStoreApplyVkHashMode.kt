/*
 * Stores a VK hash mode for the active profile, or profile 0 when none is set. A candidate auth
 * mode is derived from the requested hash mode and the current auth mode, then that pair is
 * normalized using whether a token is stored.
 */
package com.cyberex.client

import androidx.datastore.preferences.core.MutablePreferences

internal fun SettingsStore.applyVkHashMode(preferences: MutablePreferences, mode: String) {
    val profileId = preferences[SettingsStore.ACTIVE_PROFILE] ?: 0
    val currentAuthMode = preferences[SettingsStore.getProfileKey(SettingsStore.VK_AUTH_MODE, profileId)]
    val normalized =
        normalizeVkModeSelection(
            vkAuthModeForHashMode(mode, currentAuthMode),
            mode,
            readSecret(
                preferences,
                SettingsStore.VK_ACCESS_TOKEN_ENCRYPTED,
                SettingsStore.VK_ACCESS_TOKEN,
                profileId,
            ).isNotBlank(),
        )
    // Both keys are written from the one normalized pair, so the saved auth mode may differ from
    // the current one.
    preferences[SettingsStore.getProfileKey(SettingsStore.VK_AUTH_MODE, profileId)] =
        normalized.authMode
    preferences[SettingsStore.getProfileKey(SettingsStore.VK_HASH_MODE, profileId)] =
        normalized.hashMode
}
