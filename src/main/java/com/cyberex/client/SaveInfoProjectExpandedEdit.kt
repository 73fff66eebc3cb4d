package com.cyberex.client

import androidx.datastore.preferences.core.MutablePreferences

/** Persists whether the info project section is expanded. */
internal fun MutablePreferences.saveInfoProjectExpandedEdit(expanded: Boolean) {
    // Not scoped to a profile, so every profile shares it.
    this[SettingsStore.INFO_PROJECT_EXPANDED] = expanded
}
