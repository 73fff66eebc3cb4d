/*
 * Forwards the stored last-error text from every preferences snapshot downstream, one emission per
 * snapshot, even when unchanged.
 */
package com.cyberex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class LastErrorCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
  /**
   * A missing key emits "".
   */
  override suspend fun emit(value: Preferences) { collector.emit(value[SettingsStore.UPDATE_LAST_ERROR] ?: "") }
}
