package com.cyberex.client

/**
 * Decides whether an existing Android TUN can be reused for a requested
 * recovery instead of being rebuilt.
 */
object TunRecoveryPolicy {
  /**
   * Reuse needs every check to pass. A null active IP or DNS never equals a requested one, so it
   * forces a rebuild.
   */
  fun shouldReuse(
    hasInterface: Boolean,
    descriptorValid: Boolean,
    serviceDestroyed: Boolean,
    forceRebuild: Boolean,
    activeClientIp: String?,
    activeDns: String?,
    requestedClientIp: String,
    requestedDns: String,
  ): Boolean = hasInterface &&
    descriptorValid &&
    !serviceDestroyed &&
    !forceRebuild &&
    activeClientIp == requestedClientIp &&
    activeDns == requestedDns
}
