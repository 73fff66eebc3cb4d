/*
 * Outcomes of an update: no change, connectivity gained, switched, or lost.
 */
package com.cyberex.client

internal enum class PhysicalNetworkTransition {
    NONE,
    AVAILABLE,
    CHANGED,
    UNAVAILABLE,
}
