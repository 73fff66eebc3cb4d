package com.cyberex.client

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Uses the profile passed in, not ACTIVE_PROFILE, and does not clamp it.
 */
internal fun MutablePreferences.saveDeploy(profile: Int, ip: String) {
    this[SettingsStore.getProfileKey(SettingsStore.DEPLOY_IP, profile)] = ip
}
