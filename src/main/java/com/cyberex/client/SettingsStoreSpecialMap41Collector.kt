package com.cyberex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SettingsStoreSpecialMap41Collector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    /**
     * Emits false until the key is written; every snapshot emits, even when unchanged.
     */
    override suspend fun emit(value: Preferences) {
        // 全局设置，不绑定 profile
        collector.emit(value[SettingsStore.AUTO_JS_RISK_ACKNOWLEDGED] ?: false)
    }
}
