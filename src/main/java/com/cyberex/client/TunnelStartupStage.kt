package com.cyberex.client

/**
 * Declared in startup order; TunnelStartupProgress.stage reports the furthest reached.
 */
internal enum class TunnelStartupStage {
	WAITING_FOR_CREDENTIALS,
	WAITING_FOR_TURN_OR_PEER,
	READY,
}
