/*
 * Removes the stored VK access token by delegating straight to SettingsStore.
 */
package com.cyberex.client.ui

import com.cyberex.client.SettingsStore

suspend fun clearVkAccessToken(settingsStore: SettingsStore) {
    settingsStore.clearVkAccessToken()
}
