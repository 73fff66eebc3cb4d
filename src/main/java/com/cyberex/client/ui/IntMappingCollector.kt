/*
 * Forwards each value to an Int collector; toInt truncates, so a Double like 2.9 arrives as 2.
 */
package com.cyberex.client.ui

import kotlinx.coroutines.flow.FlowCollector

@Suppress("UNCHECKED_CAST")
class IntMappingCollector<T>(
    private val downstream: FlowCollector<Int>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        downstream.emit((value as Number).toInt())
    }
}
