/*
 * Records the version, action string and timestamp of the user's last update-dialog action
 * together in three global keys that are not tied to a profile.
 */
package com.cyberex.client

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyUpdateDialogAction(
    preferences: MutablePreferences,
    version: String,
    action: String,
    actedAt: Long,
) {
    preferences[SettingsStore.UPDATE_DIALOG_LAST_ACTION_VERSION] = version
    preferences[SettingsStore.UPDATE_DIALOG_LAST_ACTION] = action
    preferences[SettingsStore.UPDATE_DIALOG_LAST_ACTION_AT] = actedAt
}
