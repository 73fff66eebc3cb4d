/*
 * Tags requests with an epoch from begin; accepts passes only the latest one, until stop
 * invalidates it.
 */
package com.cyberex.client

class ConnectionRequestGate {
	private var epoch = 0L
	private var stopped = false

	@Synchronized
	fun begin(): Long {
		epoch++
		stopped = false
		return epoch
	}

	@Synchronized
	fun stop() {
		if (!stopped) epoch++
		stopped = true
	}

	@Synchronized
	fun accepts(value: Long): Boolean = !stopped && value == epoch
}
