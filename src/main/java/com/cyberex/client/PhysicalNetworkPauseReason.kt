/*
 * Names why physical networking is paused: airplane mode, or otherwise offline.
 */
package com.cyberex.client

internal enum class PhysicalNetworkPauseReason {
    AIRPLANE_MODE,
    OFFLINE,
}
