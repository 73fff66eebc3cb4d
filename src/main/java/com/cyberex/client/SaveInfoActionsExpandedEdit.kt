package com.cyberex.client

import androidx.datastore.preferences.core.MutablePreferences

/** Persists whether the info actions section is expanded. */
internal fun MutablePreferences.saveInfoActionsExpandedEdit(expanded: Boolean) {
    // Not scoped to a profile, so every profile shares it.
    this[SettingsStore.INFO_ACTIONS_EXPANDED] = expanded
}
