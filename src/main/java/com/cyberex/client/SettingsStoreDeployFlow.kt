/*
 * Adapts an upstream Preferences flow into a flow of DeploySettingsSnapshot by wrapping each
 * downstream collector in a new SettingsStoreDeployCollector.
 */
package com.cyberex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SettingsStoreDeployFlow(
  private val flow: Flow<Preferences>,
  private val store: SettingsStore
) : Flow<DeploySettingsSnapshot> {
  override suspend fun collect(collector: FlowCollector<DeploySettingsSnapshot>) {
    flow.collect(SettingsStoreDeployCollector(collector, store))
  }
}
