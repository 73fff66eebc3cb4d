/*
 * Stores the hash check results JSON for the active profile, or profile 0 when none is set,
 * without parsing it.
 */
package com.cyberex.client

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyVkHashCheckResults(preferences: MutablePreferences, resultsJson: String) {
    val profileId = preferences[SettingsStore.ACTIVE_PROFILE] ?: 0
    preferences[SettingsStore.getProfileKey(SettingsStore.VK_HASH_CHECK_RESULTS, profileId)] = resultsJson
}
