/*
 * Exposes the postponed version as a Flow<String> by collecting upstream Preferences through
 * PostponeVersionCollector.
 */
package com.cyberex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PostponeVersionFlow(
    private val flow: Flow<Preferences>
): Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Every collect call collects the upstream flow again with a new wrapper.
        flow.collect(PostponeVersionCollector(collector))
    }
}
