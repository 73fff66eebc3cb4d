/*
 * Pairs a resolved secret value with how reading it turned out.
 */
package com.cyberex.client

data class StoredSecret(val value: String, val state: StoredSecretState)
