package com.cyberex.client

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel

// Runs all checks in parallel; true as soon as one of them reports success, false if none does.
internal suspend fun firstSuccessfulProbe(checks: List<suspend () -> Boolean>): Boolean = coroutineScope {
    if (checks.isEmpty()) return@coroutineScope false
    // Capacity equals the number of checks, so no send ever suspends, even after reading stops
    // early.
    val results = Channel<Boolean>(checks.size)
    val jobs = checks.map { check -> launch { results.send(check()) } }
    try {
        repeat(checks.size) { if (results.receive()) return@coroutineScope true }
        false
    } finally {
        // Without cancelling, coroutineScope would wait for the slower checks before returning.
        jobs.forEach { it.cancel() }
        results.close()
    }
}
