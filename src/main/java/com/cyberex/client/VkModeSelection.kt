package com.cyberex.client

/** VK auth mode ("vkcalls", "legacy", "auto_js") paired with hash mode ("manual", "auto"). */
internal data class VkModeSelection(val authMode: String, val hashMode: String)

/**
 * Auto calls need a VK account: "auto_js" signs in by itself, "legacy" only with a stored token.
 * Guest "vkcalls" joins given calls, so it always falls back to "manual".
 */
internal fun vkHashModeForAuthMode(authMode: String, previousHashMode: String?, hasAccessToken: Boolean): String =
    if (previousHashMode == "auto" && (authMode == "auto_js" || (authMode == "legacy" && hasAccessToken))) "auto" else "manual"

/** Choosing auto calls moves a guest auth mode to "auto_js"; otherwise the auth mode is kept. */
internal fun vkAuthModeForHashMode(hashMode: String, currentAuthMode: String?): String = when {
    hashMode == "auto" && currentAuthMode != "legacy" -> "auto_js"
    currentAuthMode == "legacy" || currentAuthMode == "auto_js" -> currentAuthMode
    else -> "vkcalls"
}

internal fun normalizeVkModeSelection(authMode: String, hashMode: String, hasAccessToken: Boolean): VkModeSelection {
    val auth = if (authMode == "legacy" || authMode == "auto_js") authMode else "vkcalls"
    return VkModeSelection(auth, vkHashModeForAuthMode(auth, hashMode, hasAccessToken))
}
