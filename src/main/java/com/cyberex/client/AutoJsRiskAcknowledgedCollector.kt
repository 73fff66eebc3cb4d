package com.cyberex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AutoJsRiskAcknowledgedCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    /**
     * Emits false until the key is written; every snapshot emits, even when unchanged.
     */
    override suspend fun emit(value: Preferences) {
        // A global setting, not tied to a profile.
        collector.emit(value[SettingsStore.AUTO_JS_RISK_ACKNOWLEDGED] ?: false)
    }
}
