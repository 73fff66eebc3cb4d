/*
 * Persists the chosen obfs mode string unchanged through SettingsStore.
 */
package com.cyberex.client.ui

import com.cyberex.client.SettingsStore

suspend fun saveObfsMode(settingsStore: SettingsStore, mode: String) {
    settingsStore.saveObfsMode(mode)
}
