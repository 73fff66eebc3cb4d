/*
 * Lets a Boolean collector consume a flow of any element type; a non-Boolean value fails the cast.
 */
package com.cyberex.client.ui

import kotlinx.coroutines.flow.FlowCollector

@Suppress("UNCHECKED_CAST")
class BooleanMappingCollector<T>(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        downstream.emit(value as Boolean)
    }
}
