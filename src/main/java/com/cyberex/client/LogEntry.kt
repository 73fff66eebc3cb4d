/*
 * Immutable log record: a message under a key, with count, priority, error flag and level.
 */
package com.cyberex.client

internal data class LogEntry(
    val key: String,
    val message: String,
    val count: Int = 1,
    val priority: Int = 99,
    val isError: Boolean = false,
    val level: LogLevel? = null
)
