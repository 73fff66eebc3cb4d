package com.cyberex.client

import androidx.datastore.preferences.core.MutablePreferences

// Removes the VK token entries of the active profile (profile 0 when none is set).
internal fun MutablePreferences.clearVkAccessToken() {
    val id = this[SettingsStore.ACTIVE_PROFILE] ?: 0
    // Removing a key that is absent has no effect, and other profiles' entries stay.
    remove(SettingsStore.getProfileKey(SettingsStore.VK_ACCESS_TOKEN_ENCRYPTED, id))
    remove(SettingsStore.getProfileKey(SettingsStore.VK_ACCESS_TOKEN, id))
    remove(SettingsStore.getProfileKey(SettingsStore.VK_ACCESS_TOKEN_USER_ID, id))
}
