package com.cyberex.client

/**
 * Whether saved state from a previous launch is stale and should be discarded.
 * A changed token discards it when there was a previous token or the package
 * was updated; a fresh installation (null) without an update keeps it.
 */
fun shouldDiscardStaleSavedState(
	previousToken: String?,
	currentToken: String,
	packageWasUpdated: Boolean,
): Boolean = previousToken != currentToken && (previousToken != null || packageWasUpdated)
