/*
 * Tracks a captcha cooldown. record starts a delay that doubles with each failure, unless a
 * cooldown is still running. remaining reports the time left, and reset clears both fields.
 * isCaptchaRateLimit spots rate-limit messages.
 */
package com.cyberex.client

class CaptchaBackoff {
    private var deadline = 0L
    private var failures = 0

    @Synchronized
    fun remaining(now: Long): Long = (deadline - now).coerceAtLeast(0)

    @Synchronized
    fun record(now: Long): Long {
        val active = remaining(now)
        if (active > 0) return active
        failures = (failures + 1).coerceAtMost(4)
        // Delays run 120s, 240s, 480s, then 960s clipped to 600s.
        val delay = (120_000L shl (failures - 1)).coerceAtMost(600_000L)
        deadline = now + delay
        return delay
    }

    @Synchronized
    fun reset() {
        deadline = 0
        failures = 0
    }
}

fun isCaptchaRateLimit(message: String): Boolean =
    message.contains("captcha session rate limit reached", true) ||
        (message.contains("ERROR_LIMIT", true) &&
            (message.contains("captcha", true) || message.contains("капча", true)))
