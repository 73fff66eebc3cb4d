package com.cyberex.client

import androidx.datastore.preferences.core.MutablePreferences

/**
 * All three keys belong to the active profile, or to profile 0 when none is saved.
 */
internal fun MutablePreferences.saveConnectionPassword(password: String) {
    val profile = this[SettingsStore.ACTIVE_PROFILE] ?: 0
    val localKey = SettingsStore.getProfileKey(SettingsStore.CONNECTION_PASSWORD_LOCAL, profile)
    val encryptedKey = SettingsStore.getProfileKey(SettingsStore.CONNECTION_PASSWORD, profile)
    val legacyEncryptedKey = SettingsStore.getProfileKey(SettingsStore.CONNECTION_PASSWORD_ENCRYPTED, profile)
    // An empty or whitespace-only password deletes the stored value instead of saving it.
    if (password.isBlank()) {
        remove(localKey)
    } else {
        this[localKey] = password
    }
    // Only the local key is kept; the other stored forms are always cleared.
    remove(encryptedKey)
    remove(legacyEncryptedKey)
}
