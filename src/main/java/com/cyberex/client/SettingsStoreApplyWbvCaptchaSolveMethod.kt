package com.cyberex.client

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyWbvCaptchaSolveMethod(preferences: MutablePreferences, method: String) {
    val profileId = preferences[SettingsStore.ACTIVE_PROFILE] ?: 0
    // The wv method is always stored, even while another captcha mode is active.
    preferences[SettingsStore.getProfileKey(SettingsStore.CAPTCHA_WBV_SOLVE_METHOD, profileId)] = method
    // The active solve method follows only while the captcha mode is "wv".
    if (preferences[SettingsStore.getProfileKey(SettingsStore.CAPTCHA_MODE, profileId)] == "wv") {
        preferences[SettingsStore.getProfileKey(SettingsStore.CAPTCHA_SOLVE_METHOD, profileId)] = method
    }
}
