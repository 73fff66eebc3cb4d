/*
 * Reads the stored latest-version string from each preferences snapshot and passes it to the
 * wrapped collector.
 */
package com.cyberex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class LatestVersionCollector(private val collector: FlowCollector<String>) :
  FlowCollector<Preferences> {
  /**
   * Absent key yields "".
   */
  override suspend fun emit(value: Preferences) { collector.emit(value[SettingsStore.UPDATE_LATEST_VERSION] ?: "") }
}
