/*
 * DataStore edit that records one normalized VK hash as Invalid within the active profile's stored
 * validation results.
 */
package com.cyberex.client

import androidx.datastore.preferences.core.MutablePreferences

internal class InvalidateVkHashEdit(private val normalized: String) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        val profile = preferences[SettingsStore.ACTIVE_PROFILE] ?: 0
        val key = SettingsStore.getProfileKey(SettingsStore.VK_HASH_CHECK_RESULTS, profile)
        // A missing entry decodes from "{}"; adding the pair replaces any earlier status for the
        // same hash and keeps the other hashes.
        val map = VkHashValidationCodec.decode(preferences[key] ?: "{}") +
            (normalized to VkHashValidationStatus.Invalid)
        preferences[key] = VkHashValidationCodec.encode(map)
    }
}
