package com.cyberex.client

/**
 * Decides when the tunnel service should stop, allowing a grace period
 * during startup.
 */
object TunnelServicePolicy {
	/**
	 * A service that never ran is kept up to 60 s, e.g. elapsed 59_999 still returns false.
	 */
	const val STARTUP_GRACE_MS = 60_000L

	/** Stop on a negative result only after startup has either begun or the grace expires. */
	fun shouldStop(
		wasEverRunning: Boolean,
		running: Boolean,
		elapsedMs: Long,
	): Boolean = !running && (wasEverRunning || elapsedMs >= STARTUP_GRACE_MS)
}
