/*
 * Suspending placeholder that does nothing, for callers that need an unlock action.
 */
package com.cyberex.client.ui

internal suspend fun unlockNoOp() = Unit
