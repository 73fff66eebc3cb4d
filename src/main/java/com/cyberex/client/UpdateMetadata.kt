package com.cyberex.client

import java.net.URI
import org.json.JSONObject

/** Parser and validator for the update metadata of the APK mirror. */
object UpdateMetadata {
	private val allowedApk = Regex(
		"/(?:Bez-Pomeh|Legacy-VPN)-[A-Za-z0-9._-]+\\.apk"
	)
	private val sha256Value = Regex("[a-fA-F0-9]{64}")

	/** @return metadata for a newer release, or null when [installedCode] is current. */
	fun parse(payload: String, installedCode: Int): JSONObject? {
		// Caps the UTF-8 payload at 16 KiB before parsing; larger input throws
		// IllegalArgumentException.
		require(payload.toByteArray(Charsets.UTF_8).size <= 16 * 1024)
		val json = JSONObject(payload)
		// A missing versionCode reads as 0 and is never treated as newer.
		if (json.optInt("versionCode") <= installedCode) return null
		if (json.has("minSupportedVersionCode")) {
			val current = json.getInt("versionCode")
			val minimum = json.getInt("minSupportedVersionCode")
			// E.g. versionCode 120 accepts a minimum from 0 to 120.
			require(minimum in 0..current)
		}
		val url = URI(json.getString("apkUrl"))
		require(url.scheme == "https")
		require(url.host == "updates.example")
		require(url.userInfo == null)
		// -1 means no explicit port, so the https default applies.
		require(url.port in listOf(-1, 443))
		require(url.rawQuery == null && url.rawFragment == null)
		require(allowedApk.matches(url.path))
		require(sha256Value.matches(json.optString("sha256")))
		return json
	}
}
