/*
 * Suspending placeholder that does nothing, for callers that need a refresh action.
 */
package com.cyberex.client.ui

internal suspend fun refreshNoOp() = Unit
