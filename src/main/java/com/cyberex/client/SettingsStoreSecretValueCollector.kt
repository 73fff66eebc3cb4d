/*
 * Forwards only the value string of each StoredSecret to the downstream String collector.
 */
package com.cyberex.client

import kotlinx.coroutines.flow.FlowCollector

class SettingsStoreSecretValueCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<StoredSecret> {
    override suspend fun emit(value: StoredSecret) {
        collector.emit(value.value)
    }
}
