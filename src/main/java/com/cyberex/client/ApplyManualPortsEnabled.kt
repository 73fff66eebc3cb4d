package com.cyberex.client

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Перекрёстная невалидация: отключение ручной правки портов мгновенно
 * (одной транзакцией) сбрасывает порты активного профиля на дефолты.
 */
internal fun MutablePreferences.applyManualPortsEnabled(enabled: Boolean) {
    // A missing active-profile key falls back to slot 0.
    val slot = this[SettingsStore.ACTIVE_PROFILE] ?: 0
    this[SettingsStore.getProfileKey(SettingsStore.MANUAL_PORTS_ENABLED, slot)] = enabled
    // Only disabling resets ports; enabling keeps the slot's current values.
    if (!enabled) {
        // The SSH port is stored as a string, unlike the peer and web ports.
        this[SettingsStore.getProfileKey(SettingsStore.DEPLOY_SSH_PORT, slot)] = "22"
        this[SettingsStore.getProfileKey(SettingsStore.SERVER_PEER_PORT, slot)] = 46000
        this[SettingsStore.getProfileKey(SettingsStore.SERVER_WEB_PORT, slot)] = 46002
    }
}
