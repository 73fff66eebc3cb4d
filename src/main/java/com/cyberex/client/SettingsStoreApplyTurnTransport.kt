package com.cyberex.client

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyTurnTransport(preferences: MutablePreferences, transport: String) {
    // With no stored active profile, the setting goes to profile 0.
    val profileId = preferences[SettingsStore.ACTIVE_PROFILE] ?: 0
    // Anything other than TLS over TCP falls back to UDP.
    preferences[SettingsStore.getProfileKey(SettingsStore.TURN_TRANSPORT, profileId)] =
        when (transport) {
            "tcp_tls" -> "tcp_tls"
            else -> "udp"
        }
}
