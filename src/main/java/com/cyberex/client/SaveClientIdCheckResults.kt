package com.cyberex.client

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Global value; the JSON string is stored exactly as given, without parsing.
 */
internal fun MutablePreferences.saveClientIdCheckResults(resultsJson: String) {
    this[SettingsStore.CLIENT_ID_CHECK_RESULTS] = resultsJson
}
