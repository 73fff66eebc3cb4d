/*
 * Projects a StoredSecret flow to a flow of their value strings, one emission per upstream item,
 * through SettingsStoreSecretValueCollector.
 */
package com.cyberex.client

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SettingsStoreSecretValueFlow(
    private val flow: Flow<StoredSecret>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(SettingsStoreSecretValueCollector(collector))
    }
}
