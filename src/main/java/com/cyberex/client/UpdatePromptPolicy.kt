package com.cyberex.client

/** Decides whether an update is required and whether to prompt for it. */
object UpdatePromptPolicy {
	fun required(installed: Int, minimumSupported: Int): Boolean = installed < minimumSupported

	fun shouldOffer(version: Int, dismissedVersion: Int): Boolean =
		version != dismissedVersion

	/**
	 * Required overrides dismissal and the automatic setting; otherwise only undismissed versions
	 * prompt, when automatic or manual.
	 */
	fun shouldPrompt(
		version: Int,
		dismissedVersion: Int,
		automatic: Boolean,
		manual: Boolean,
		required: Boolean,
	): Boolean =
		required || ((automatic || manual) && shouldOffer(version, dismissedVersion))
}
