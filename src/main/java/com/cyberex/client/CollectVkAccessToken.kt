/*
 * Suspends collecting vkAccessToken, handing every emitted value to VkAccessTokenSink.
 */
package com.cyberex.client

internal suspend fun SettingsStore.collectVkAccessToken() {
    vkAccessToken.collect(VkAccessTokenSink)
}
