/*
 * Maps each preferences snapshot to its stored last-check value and forwards it downstream as a
 * Long.
 */
package com.cyberex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class LastCheckAtCollector(private val collector: FlowCollector<Long>) :
  FlowCollector<Preferences> {
  /**
   * An absent key emits 0L rather than skipping the snapshot.
   */
  override suspend fun emit(value: Preferences) { collector.emit(value[SettingsStore.UPDATE_LAST_CHECK_AT] ?: 0L) }
}
