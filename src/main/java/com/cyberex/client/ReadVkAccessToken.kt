/*
 * Hands readSecret the encrypted and plain VK token keys for the active profile.
 */
package com.cyberex.client

import androidx.datastore.preferences.core.Preferences

internal fun SettingsStore.readVkAccessToken(preferences: Preferences): String {
        // Falls back to profile 0 when unset.
        val profileId = preferences[SettingsStore.ACTIVE_PROFILE] ?: 0
        return readSecret(preferences, SettingsStore.VK_ACCESS_TOKEN_ENCRYPTED, SettingsStore.VK_ACCESS_TOKEN, profileId)
    }
