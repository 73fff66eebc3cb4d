/*
 * Returns the first reason a connection cannot start, or null when none applies, checking
 * conditions in fixed priority order.
 */
package com.cyberex.client

internal object ConnectionStartPolicy {
    fun blocker(
        linkMode: Boolean,
        linkValid: Boolean,
        peerValid: Boolean,
        peerPortValid: Boolean,
        connectionPasswordSet: Boolean,
        connectionPasswordReadable: Boolean = true,
        hashesReady: Boolean,
    ): ConnectionStartBlocker? = when {
        !hashesReady -> ConnectionStartBlocker.Hashes
        // In link mode only link validity matters; the server, port and password checks are
        // skipped.
        linkMode -> if (linkValid) null else ConnectionStartBlocker.Link
        !peerValid -> ConnectionStartBlocker.Server
        !peerPortValid -> ConnectionStartBlocker.Port
        // An unreadable stored password outranks an unset one.
        !connectionPasswordReadable -> ConnectionStartBlocker.StoredSecret
        !connectionPasswordSet -> ConnectionStartBlocker.Password
        else -> null
    }
}
