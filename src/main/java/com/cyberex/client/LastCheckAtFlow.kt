/*
 * Adapts a preferences flow into a Long flow; each collect call wraps the caller's collector in
 * LastCheckAtCollector.
 */
package com.cyberex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LastCheckAtFlow(private val flow: Flow<Preferences>) : Flow<Long> {
  override suspend fun collect(
    collector: FlowCollector<Long>
  ) = flow.collect(LastCheckAtCollector(collector))
}
