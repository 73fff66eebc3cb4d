/*
 * Empties the shared TunnelManager log collection through its clear call.
 */
package com.cyberex.client

fun clearLogs() {
    TunnelManager.logs.clear()
}
