/*
 * Applies the same Float-to-Int save as saveWorkersPerHash.
 */
package com.cyberex.client.ui

import com.cyberex.client.SettingsStore

suspend fun saveWorkersPerHashChange(settingsStore: SettingsStore, value: Float) {
    // Under toInt, NaN becomes 0 and 2.7 becomes 2.
    settingsStore.saveWorkersPerHash(value.toInt())
}
