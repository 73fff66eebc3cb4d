/*
 * Suspends collecting workersPerHash, handing every emitted value to WorkersPerHashSink.
 */
package com.cyberex.client

internal suspend fun SettingsStore.collectWorkersPerHash() {
    workersPerHash.collect(WorkersPerHashSink)
}
