/*
 * Wraps a Preferences flow so that collecting it yields one listen port per upstream snapshot,
 * through ListenPortCollector.
 */
package com.cyberex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ListenPortFlow(
    private val source: Flow<Preferences>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect(ListenPortCollector(collector))
    }
}
