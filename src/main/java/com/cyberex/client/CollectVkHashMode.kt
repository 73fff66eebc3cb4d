/*
 * Suspends collecting vkHashMode, handing every emitted value to VkHashModeSink.
 */
package com.cyberex.client

internal suspend fun SettingsStore.collectVkHashMode() {
    vkHashMode.collect(VkHashModeSink)
}
