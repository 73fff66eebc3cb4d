/*
 * Saves the outcome of an update check (its time, the latest version seen and the error text) by
 * writing all three keys together.
 */
package com.cyberex.client

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyUpdateState(
    preferences: MutablePreferences,
    lastCheckAt: Long,
    latestVersion: String,
    error: String,
) {
    preferences[SettingsStore.UPDATE_LAST_CHECK_AT] = lastCheckAt
    preferences[SettingsStore.UPDATE_LATEST_VERSION] = latestVersion
    preferences[SettingsStore.UPDATE_LAST_ERROR] = error
}
