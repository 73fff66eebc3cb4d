/*
 * Exposes a Preferences flow as a String flow by routing every snapshot through ProtocolCollector
 * for the active profile.
 */
package com.cyberex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ProtocolFlow(
    private val source: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(ProtocolCollector(collector))
    }
}
