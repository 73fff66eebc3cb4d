/*
 * Limits recovery attempts with a fixed window that opens at the first attempt after it expires.
 * cancel refuses every request until reset clears the flag, count and window.
 */
package com.cyberex.client

internal class RecoveryBudget {
    private var windowStartedAtMs = Long.MIN_VALUE
    private var attemptsInWindow = 0
    private var cancelled = false

    @Synchronized
    fun reset() {
        cancelled = false
        windowStartedAtMs = Long.MIN_VALUE
        attemptsInWindow = 0
    }

    @Synchronized
    fun cancel() {
        cancelled = true
    }

    // At most 3 attempts per 3-minute window.
    @Synchronized
    fun acquire(nowMs: Long): Boolean {
        if (cancelled) return false
        // Restarts on first use, on a clock going backwards, or after 180 seconds; attempts at 0,
        // 10 and 20 seconds succeed, and one at 30 seconds fails.
        if (
            windowStartedAtMs == Long.MIN_VALUE ||
            nowMs < windowStartedAtMs ||
            nowMs - windowStartedAtMs >= 180_000L
        ) {
            windowStartedAtMs = nowMs
            attemptsInWindow = 0
        }
        if (attemptsInWindow >= 3) return false
        attemptsInWindow += 1
        return true
    }
}
