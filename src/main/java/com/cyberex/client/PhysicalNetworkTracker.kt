/*
 * Keeps the set of usable physical networks and, under one lock, reports whether each update made
 * connectivity appear, vanish or move to another network. The helper functions decide which
 * networks may enter the set and pick the pause reason.
 */
package com.cyberex.client

internal class PhysicalNetworkTracker<T> {
    private val active = linkedSetOf<T>()

    @Synchronized
    fun update(network: T, usable: Boolean): PhysicalNetworkTransition {
        val wasAvailable = active.isNotEmpty()
        // add and remove return false for a network already present or absent, so repeated
        // callbacks give NONE.
        val changed = if (usable) active.add(network) else active.remove(network)
        val isAvailable = active.isNotEmpty()
        return when {
            !wasAvailable && isAvailable -> PhysicalNetworkTransition.AVAILABLE
            wasAvailable && !isAvailable -> PhysicalNetworkTransition.UNAVAILABLE
            // Example: with A and B active, removing A leaves B, so this gives CHANGED rather than
            // UNAVAILABLE.
            changed && wasAvailable && isAvailable -> PhysicalNetworkTransition.CHANGED
            else -> PhysicalNetworkTransition.NONE
        }
    }

    @Synchronized
    fun isUsable(network: T): Boolean = network in active

    @Synchronized
    fun hasUsableNetwork(): Boolean = active.isNotEmpty()

    @Synchronized
    fun clear() {
        active.clear()
    }
}

/**
 * Only non-VPN Wi-Fi or cellular networks that report internet qualify.
 */
internal fun isEligiblePhysicalNetwork(
    hasInternet: Boolean,
    notVpn: Boolean,
    wifi: Boolean,
    cellular: Boolean,
): Boolean = hasInternet && notVpn && (wifi || cellular)

internal fun physicalNetworkPauseReason(
    airplaneModeOn: Boolean,
): PhysicalNetworkPauseReason =
    if (airplaneModeOn) {
        PhysicalNetworkPauseReason.AIRPLANE_MODE
    } else {
        PhysicalNetworkPauseReason.OFFLINE
    }
