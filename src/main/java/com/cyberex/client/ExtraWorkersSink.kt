/*
 * Stores each emitted flag in SettingsStore.cachedExtraWorkers, so the latest value wins.
 */
package com.cyberex.client

import kotlinx.coroutines.flow.FlowCollector

internal object ExtraWorkersSink : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        SettingsStore.cachedExtraWorkers = value
    }
}
