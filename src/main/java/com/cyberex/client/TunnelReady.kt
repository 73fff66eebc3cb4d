/*
 * Ready once either connection signal is seen and neither starting nor stopping is set.
 */
package com.cyberex.client

fun tunnelReady(hasSeenVkDc: Boolean, hasConnectedEstablished: Boolean, starting: Boolean, stopping: Boolean): Boolean =
    (hasSeenVkDc || hasConnectedEstablished) && !starting && !stopping
