/*
 * Derives a subscription device identifier by hashing the Android ID together with the package
 * name.
 */
package com.cyberex.client

import android.content.Context
import android.provider.Settings
import java.security.MessageDigest

object SubscriptionDevice {
    fun hash(context: Context): String {
        val value = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        // A missing or blank Android ID throws IllegalArgumentException, so no hash is ever built
        // from an empty ID.
        require(!value.isNullOrBlank()) { "Не удалось определить устройство для подписки" }
        // Hex-encoded SHA-256 of "packageName:ANDROID_ID".
        return MessageDigest.getInstance("SHA-256")
            .digest("${context.packageName}:$value".toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }
}
