/*
 * Stores the theme mode string globally rather than per profile.
 */
package com.cyberex.client

import androidx.datastore.preferences.core.MutablePreferences

/** Режим темы. */
internal fun MutablePreferences.applyThemeMode(mode: String) {
    this[SettingsStore.THEME_MODE] = mode
}
