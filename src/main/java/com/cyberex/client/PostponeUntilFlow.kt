/*
 * Exposes the postpone-until setting as a Flow<Long> by routing the upstream Preferences through
 * PostponeUntilCollector.
 */
package com.cyberex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PostponeUntilFlow(
    private val flow: Flow<Preferences>
): Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        // Each collection wraps the caller's collector anew, so no state is shared between
        // collectors.
        flow.collect(PostponeUntilCollector(collector))
    }
}
