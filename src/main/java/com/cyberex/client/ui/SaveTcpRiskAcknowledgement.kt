/*
 * Persists the TCP transport risk acknowledgement, always as true.
 */
package com.cyberex.client.ui

import com.cyberex.client.SettingsStore

internal suspend fun saveTcpRiskAcknowledgement(settingsStore: SettingsStore) {
    settingsStore.saveTcpTransportRiskAcknowledged(true)
}
