/*
 * Suspends collecting extraWorkers, handing every emitted value to ExtraWorkersSink.
 */
package com.cyberex.client

internal suspend fun SettingsStore.collectExtraWorkers() {
    extraWorkers.collect(ExtraWorkersSink)
}
