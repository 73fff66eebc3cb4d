/*
 * Stores the theme palette name globally, without any profile slot.
 */
package com.cyberex.client

import androidx.datastore.preferences.core.MutablePreferences

/** Палитра темы. */
internal fun MutablePreferences.applyThemePalette(palette: String) {
    this[SettingsStore.THEME_PALETTE] = palette
}
