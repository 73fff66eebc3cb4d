package com.cyberex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SettingsStoreTunnelAuthCollector(
  private val collector: FlowCollector<TunnelAuthSnapshot>,
  private val store: SettingsStore
) : FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
    val prefs = value
    val activeProfile = prefs[SettingsStore.ACTIVE_PROFILE] ?: 0
    // The value and its state come from a single read, so the snapshot never mixes results from
    // two reads.
    val passwordState = store.readConnectionPasswordState(
      prefs = prefs,
      profile = activeProfile
    )
    val snapshot = TunnelAuthSnapshot(
      activeProfile = activeProfile,
      connectionPassword = passwordState.value,
      connectionPasswordState = passwordState.state
    )
    collector.emit(snapshot)
  }
}
