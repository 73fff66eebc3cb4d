/*
 * Carries resolved hashes and a redistribution flag; mode defaults to "manual".
 */
package com.cyberex.client

internal data class ResolvedVkHashes(
    val value: String,
    val allowWorkerRedistribution: Boolean,
    val mode: String = "manual",
    val accessToken: String = "",
)
