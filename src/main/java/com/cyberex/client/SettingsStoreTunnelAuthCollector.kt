/*
 * Converts each Preferences emission into a TunnelAuthSnapshot for the active profile, which is 0
 * if unset. The connection password's value and state are taken together from a single
 * store.readConnectionPasswordState call, and one snapshot is emitted per upstream emission.
 */
package com.cyberex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SettingsStoreTunnelAuthCollector(
  private val collector: FlowCollector<TunnelAuthSnapshot>,
  private val store: SettingsStore
) : FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
    val activeProfile = value[SettingsStore.ACTIVE_PROFILE] ?: 0
    val passwordState = store.readConnectionPasswordState(
      prefs = value,
      profile = activeProfile
    )
    collector.emit(
      TunnelAuthSnapshot(
        activeProfile = activeProfile,
        connectionPassword = passwordState.value,
        connectionPasswordState = passwordState.state
      )
    )
  }
}
