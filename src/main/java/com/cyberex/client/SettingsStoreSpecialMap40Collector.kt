package com.cyberex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SettingsStoreSpecialMap40Collector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // 通过 activeProfile 转换
        val profile = value[SettingsStore.ACTIVE_PROFILE] ?: 0
        // Missing ACTIVE_PROFILE falls back to profile 0; a missing per-profile flag emits false.
        collector.emit(value[SettingsStore.profileKey(SettingsStore.EXTRA_WORKERS, profile)] ?: false)
    }
}
