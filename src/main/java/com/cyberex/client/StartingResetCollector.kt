/*
 * Clears the starting flag whenever true is emitted; false is ignored.
 */
package com.cyberex.client

import kotlinx.coroutines.flow.FlowCollector

internal object StartingResetCollector : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) TunnelManager.starting.value = false
    }
}
