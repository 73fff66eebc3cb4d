package com.cyberex.client

/** The active profile's connection password with the outcome of reading it. */
data class TunnelAuthSnapshot(
    val activeProfile: Int,
    val connectionPassword: String,
    val connectionPasswordState: StoredSecretState,
)
