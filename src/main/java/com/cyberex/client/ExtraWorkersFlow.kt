/*
 * Exposes the active profile's extra-workers flag as a Boolean flow; each collect wraps the
 * downstream collector and collects upstream once.
 */
package com.cyberex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ExtraWorkersFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(ExtraWorkersCollector(collector))
    }
}
