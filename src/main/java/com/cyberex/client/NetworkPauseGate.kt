/*
 * Holds one shared atomic paused flag that starts false.
 */
package com.cyberex.client

import java.util.concurrent.atomic.AtomicBoolean

class NetworkPauseGate {
    private val paused = AtomicBoolean(false)

    /**
     * Returns true only for the caller that flips the flag, so concurrent pauses get one winner.
     */
    fun pause(): Boolean = paused.compareAndSet(false, true)

    fun resume(): Boolean = paused.compareAndSet(true, false)

    fun isPaused(): Boolean = paused.get()

    fun reset() {
        paused.set(false)
    }

    fun restore() {
        paused.set(true)
    }
}
