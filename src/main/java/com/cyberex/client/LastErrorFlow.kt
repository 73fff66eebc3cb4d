/*
 * Adapts a preferences flow into a String flow by wrapping each caller's collector in
 * LastErrorCollector on collect.
 */
package com.cyberex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LastErrorFlow(private val flow: Flow<Preferences>) : Flow<String> {
  override suspend fun collect(
    collector: FlowCollector<String>
  ) = flow.collect(LastErrorCollector(collector))
}
