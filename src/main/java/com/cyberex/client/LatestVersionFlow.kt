/*
 * Exposes a preferences flow as a String flow; nothing is read until collect, which then delegates
 * each snapshot to LatestVersionCollector.
 */
package com.cyberex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LatestVersionFlow(private val flow: Flow<Preferences>) : Flow<String> {
  override suspend fun collect(
    collector: FlowCollector<String>
  ) = flow.collect(LatestVersionCollector(collector))
}
