/*
 * Wraps a Preferences flow so that each upstream snapshot is emitted as the active profile's
 * manual-ports flag, through ManualPortsEnabledCollector.
 */
package com.cyberex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ManualPortsEnabledFlow(
    private val source: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(ManualPortsEnabledCollector(collector))
    }
}
