/*
 * Moves upstream flow work onto Dispatchers.IO; downstream collection keeps the caller's context.
 */
package com.cyberex.client

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn

internal fun <T> Flow<T>.onIo(): Flow<T> = flowOn(Dispatchers.IO)
