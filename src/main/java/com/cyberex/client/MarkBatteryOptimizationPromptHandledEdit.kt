/*
 * DataStore edit that records the battery optimization prompt as handled; the flag is global, not
 * stored per profile.
 */
package com.cyberex.client

import androidx.datastore.preferences.core.MutablePreferences

internal class MarkBatteryOptimizationPromptHandledEdit : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[SettingsStore.BATTERY_OPTIMIZATION_PROMPT_HANDLED] = true
    }
}
