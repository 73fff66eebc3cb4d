package com.cyberex.client

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

internal class TunnelStartupProgress {
	private val credentials = AtomicInteger()
	private val ready = AtomicBoolean(false)

	fun credentialReceived(): Int = credentials.incrementAndGet()

	fun streamReady() {
		ready.set(true)
	}

	/**
	 * READY outranks the credential count, so once streamReady is called the stage never goes
	 * back.
	 */
	fun stage(): TunnelStartupStage = when {
		ready.get() -> TunnelStartupStage.READY
		credentials.get() > 0 -> TunnelStartupStage.WAITING_FOR_TURN_OR_PEER
		else -> TunnelStartupStage.WAITING_FOR_CREDENTIALS
	}
}
