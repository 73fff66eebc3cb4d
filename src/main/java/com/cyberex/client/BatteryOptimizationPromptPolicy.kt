/*
 * Asks for the exemption only if the prompt is unhandled and the app is not already exempt.
 */
package com.cyberex.client

fun shouldRequestBatteryOptimizationExemption(
    promptHandled: Boolean,
    alreadyExempt: Boolean
): Boolean = !promptHandled && !alreadyExempt
