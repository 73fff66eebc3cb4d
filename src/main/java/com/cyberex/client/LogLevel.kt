/*
 * Seven tags that a LogEntry can carry in its optional level field.
 */
package com.cyberex.client

internal enum class LogLevel { OK, DBG, NET, PING, TURN, LOG, ERR }
