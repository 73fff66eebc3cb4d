/*
 * Marks a call hash as unavailable in settings, then stops the tunnel once no manual hash from
 * params remains outside identity.unavailableManualHashes.
 */
package com.cyberex.client

internal suspend fun TunnelManager.handleUnavailableVkCall(event: TunnelEventParser.Event.CallUnavailable, params: TunnelParams, identity: TunnelManager.ProcessIdentity) {
  // Reuses the cached store or builds and caches one from the active context; with neither, it
  // returns without invalidating anything.
  val settings = activeSettingsStore ?: activeContext()?.let { SettingsStore(it) } ?: return
  activeSettingsStore = settings
  settings.invalidateVkHash(event.hash)
  // Остались ли ручные хеши, ещё не помеченные как недоступные
  val remaining = params.vkHashes.split(Regex("[,\\s\\n]+"))
    .map { it.trim() }
    .filter { it.isNotEmpty() }
    .distinct()
    .count { hash ->
      synchronized(identity.unavailableManualHashes) { hash !in identity.unavailableManualHashes }
    }
  // Example: vkHashes "a, b a" yields a and b; if both are in the set, remaining is 0 and the
  // tunnel stops.
  if (remaining == 0 && isCurrent(identity)) stop()
}
