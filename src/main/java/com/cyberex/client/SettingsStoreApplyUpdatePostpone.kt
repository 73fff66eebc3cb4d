/*
 * Saves which version is postponed and the timestamp until which it stays postponed.
 */
package com.cyberex.client

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyUpdatePostpone(
    preferences: MutablePreferences,
    version: String,
    until: Long,
) {
    preferences[SettingsStore.UPDATE_POSTPONE_VERSION] = version
    preferences[SettingsStore.UPDATE_POSTPONE_UNTIL] = until
}
