/*
 * Persists a Float worker count as a whole number.
 */
package com.cyberex.client.ui

import com.cyberex.client.SettingsStore

suspend fun saveWorkersPerHash(settingsStore: SettingsStore, currentWorkers: Float) {
    // toInt truncates toward zero, so 3.9 saves as 3.
    settingsStore.saveWorkersPerHash(currentWorkers.toInt())
}
