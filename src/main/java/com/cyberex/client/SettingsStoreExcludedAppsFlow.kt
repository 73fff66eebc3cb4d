/*
 * Turns a Preferences flow into a String flow by collecting upstream through a new
 * SettingsStoreExcludedAppsCollector for each downstream collector.
 */
package com.cyberex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SettingsStoreExcludedAppsFlow(
  private val flow: Flow<Preferences>
) : Flow<String> {
  override suspend fun collect(collector: FlowCollector<String>) {
    flow.collect(SettingsStoreExcludedAppsCollector(collector))
  }
}
