/*
 * Adapts a Preferences flow into a Flow<Int> by wrapping each downstream collector in
 * CheckIntervalHoursCollector.
 */
package com.cyberex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CheckIntervalHoursFlow(
    private val flow: Flow<Preferences>
): Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // Every collect call starts a fresh collection of the upstream flow.
        flow.collect(CheckIntervalHoursCollector(collector))
    }
}
