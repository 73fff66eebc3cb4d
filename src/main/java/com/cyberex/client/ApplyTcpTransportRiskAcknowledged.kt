/*
 * Records one global flag saying whether the TCP transport risk was acknowledged.
 */
package com.cyberex.client

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyTcpTransportRiskAcknowledged(acknowledged: Boolean) {
    this[SettingsStore.TCP_TRANSPORT_RISK_ACKNOWLEDGED] = acknowledged
}
