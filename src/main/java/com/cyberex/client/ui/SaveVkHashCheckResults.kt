/*
 * Stores the per-key VK hash validation statuses as one encoded value.
 */
package com.cyberex.client.ui

import com.cyberex.client.SettingsStore
import com.cyberex.client.VkHashValidationCodec
import com.cyberex.client.VkHashValidationStatus

suspend fun saveVkHashCheckResults(
    settingsStore: SettingsStore,
    results: Map<String, VkHashValidationStatus>
) {
    // VkHashValidationCodec encodes the whole map before the store receives it.
    settingsStore.saveVkHashCheckResults(VkHashValidationCodec.encode(results))
}
