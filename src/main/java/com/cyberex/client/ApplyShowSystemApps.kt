/*
 * Sets one global flag for showing system apps that is not tied to any profile slot.
 */
package com.cyberex.client

import androidx.datastore.preferences.core.MutablePreferences

/** Показывать ли системные приложения. */
internal fun MutablePreferences.applyShowSystemApps(enabled: Boolean) {
    this[SettingsStore.SHOW_SYSTEM_APPS] = enabled
}
