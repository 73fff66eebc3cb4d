package com.cyberex.client

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Saved for the active profile only; falls back to profile 0 when unset.
 */
internal fun MutablePreferences.saveCaptchaMode(mode: String) {
    val profile = this[SettingsStore.ACTIVE_PROFILE] ?: 0
    this[SettingsStore.getProfileKey(SettingsStore.CAPTCHA_MODE, profile)] = mode
}
