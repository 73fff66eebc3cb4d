/*
 * Stores each emitted token, null included, in SettingsStore.cachedVkAccessToken, replacing the
 * previous value.
 */
package com.cyberex.client

import kotlinx.coroutines.flow.FlowCollector

internal object VkAccessTokenSink : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        SettingsStore.cachedVkAccessToken = value
    }
}
