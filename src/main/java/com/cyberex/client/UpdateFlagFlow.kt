package com.cyberex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each collect wraps the downstream collector, so every subscriber gets its own
 * UpdateFlagCollector.
 */
class UpdateFlagFlow(private val flow: Flow<Preferences>) : Flow<Boolean> {
  override suspend fun collect(
    collector: FlowCollector<Boolean>
  ) = flow.collect(UpdateFlagCollector(collector))
}
