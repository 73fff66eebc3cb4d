/*
 * DataStore edit that saves an imported link for the active profile and switches that profile into
 * link mode.
 */
package com.cyberex.client

import androidx.datastore.preferences.core.MutablePreferences

internal class ImportParticipantLinkEdit(private val link: String) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // Falls back to profile 0 when no active profile is stored.
        val profile = preferences[SettingsStore.ACTIVE_PROFILE] ?: 0
        // Surrounding whitespace is trimmed before storing.
        preferences[SettingsStore.getProfileKey(SettingsStore.CYBEREX_LINK, profile)] = link.trim()
        preferences[SettingsStore.getProfileKey(SettingsStore.CYBEREX_LINK_MODE, profile)] = true
    }
}
