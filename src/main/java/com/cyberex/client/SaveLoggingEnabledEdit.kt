/*
 * Writes the logging switch as one global preference, not per profile.
 */
package com.cyberex.client

import androidx.datastore.preferences.core.MutablePreferences

/** Persists the logging switch. */
internal fun MutablePreferences.saveLoggingEnabledEdit(enabled: Boolean) {
    this[SettingsStore.LOGGING_ENABLED] = enabled
}
