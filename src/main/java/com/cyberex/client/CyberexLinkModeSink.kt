package com.cyberex.client

import kotlinx.coroutines.flow.FlowCollector

/**
 * Overwrites cachedCyberexLinkMode with each emitted flag, so the latest value wins.
 */
internal object CyberexLinkModeSink : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        SettingsStore.cachedCyberexLinkMode = value
    }
}
