/*
 * Suspends collecting obfsMode, handing every emitted value to ObfsModeSink.
 */
package com.cyberex.client

internal suspend fun SettingsStore.collectObfsMode() {
    obfsMode.collect(ObfsModeSink)
}
