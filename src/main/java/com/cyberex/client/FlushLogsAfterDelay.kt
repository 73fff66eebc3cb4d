/*
 * Waits 120 ms, then asks TunnelManager to flush its pending logs.
 */
package com.cyberex.client

import kotlinx.coroutines.delay

internal suspend fun flushLogsAfterDelay() {
    delay(120L)
    TunnelManager.flushPendingLogs()
}
