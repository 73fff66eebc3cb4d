/*
 * Writes the update-check interval in hours as given, with no range check.
 */
package com.cyberex.client

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyUpdateCheckIntervalHours(preferences: MutablePreferences, hours: Int) {
    preferences[SettingsStore.UPDATE_CHECK_INTERVAL_HOURS] = hours
}
