package com.cyberex.client

import androidx.datastore.preferences.core.MutablePreferences

/** Persists the dynamic-color setting globally. */
internal fun MutablePreferences.saveDynamicColorEdit(enabled: Boolean) {
    // Not scoped to a profile, so switching profiles keeps this value.
    this[SettingsStore.IS_DYNAMIC_COLOR] = enabled
}
