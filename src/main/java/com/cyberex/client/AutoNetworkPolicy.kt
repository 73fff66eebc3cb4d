/*
 * Picks a connection mode string: Wi-Fi wins over mobile, and the result is null when neither is
 * available.
 */
package com.cyberex.client

object AutoNetworkPolicy {
    fun choose(wifi: Boolean, mobile: Boolean): String? = when {
        wifi -> "awg"
        mobile -> "vk"
        else -> null
    }
}
