/*
 * Stores each emitted value, null included, in SettingsStore.cachedVkHashMode, replacing the
 * previous one.
 */
package com.cyberex.client

import kotlinx.coroutines.flow.FlowCollector

internal object VkHashModeSink : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        SettingsStore.cachedVkHashMode = value
    }
}
