/*
 * Exposes an upstream Preferences flow as a flow of TunnelAuthSnapshot. Every collect call builds
 * a new SettingsStoreTunnelAuthCollector around the downstream collector and the given store.
 */
package com.cyberex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SettingsStoreTunnelAuthFlow(
  private val flow: Flow<Preferences>,
  private val store: SettingsStore
) : Flow<TunnelAuthSnapshot> {
  override suspend fun collect(collector: FlowCollector<TunnelAuthSnapshot>) {
    flow.collect(SettingsStoreTunnelAuthCollector(collector, store))
  }
}
