package com.cyberex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class TcpTransportRiskAcknowledgedCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Key is not profile-scoped, so profile switches don't change it; absent means false.
        collector.emit(value[SettingsStore.TCP_TRANSPORT_RISK_ACKNOWLEDGED] ?: false)
    }
}
