package com.cyberex.client

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration

/**
 * Single source of truth for treating this APK as a TV box:
 * the television UI mode, the television feature or the `leanback` feature.
 */
object TvDevicePolicy {
	/** Returns true for Android TV/leanback devices. */
	fun isTelevision(context: Context): Boolean = isTelevision(
		uiMode = context.resources.configuration.uiMode,
		hasTelevisionFeature = context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION),
		hasLeanbackFeature = context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
	)

	/** Pure policy used by [isTelevision]. */
	internal fun isTelevision(
		uiMode: Int,
		hasTelevisionFeature: Boolean,
		hasLeanbackFeature: Boolean,
	): Boolean =
		(uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION ||
			hasTelevisionFeature ||
			hasLeanbackFeature
}
