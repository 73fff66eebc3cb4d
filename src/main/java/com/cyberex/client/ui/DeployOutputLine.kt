/*
 * Pairs one deployment output message with its severity; data-class equality compares both.
 */
package com.cyberex.client.ui

data class DeployOutputLine(val message: String, val level: DeployOutputLevel)
