/*
 * On each Preferences emission, forwards the active profile's EXCLUDED_APPS string. The profile
 * defaults to 0, and a missing value becomes an empty string.
 */
package com.cyberex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SettingsStoreExcludedAppsCollector(
  private val collector: FlowCollector<String>
) : FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
    val activeProfile = value[SettingsStore.ACTIVE_PROFILE] ?: 0
    collector.emit(value[SettingsStore.ProfileKeys.getProfileKey(SettingsStore.EXCLUDED_APPS, activeProfile)] ?: "")
  }
}
