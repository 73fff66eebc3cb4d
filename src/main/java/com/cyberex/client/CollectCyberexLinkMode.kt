package com.cyberex.client

/**
 * Suspends until cyberexLinkMode completes, and updates the cache until then.
 */
internal suspend fun SettingsStore.collectCyberexLinkMode() {
    cyberexLinkMode.collect(CyberexLinkModeSink)
}
