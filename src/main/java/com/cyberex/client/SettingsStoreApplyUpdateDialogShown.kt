/*
 * Records which version the update dialog was last shown for, and when, in two global keys.
 */
package com.cyberex.client

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyUpdateDialogShown(
    preferences: MutablePreferences,
    version: String,
    shownAt: Long,
) {
    preferences[SettingsStore.UPDATE_DIALOG_LAST_SHOWN_VERSION] = version
    preferences[SettingsStore.UPDATE_DIALOG_LAST_SHOWN_AT] = shownAt
}
