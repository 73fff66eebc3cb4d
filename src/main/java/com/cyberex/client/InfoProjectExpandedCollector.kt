package com.cyberex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** Emits whether the info page's project section is expanded; false when unset. */
class InfoProjectExpandedCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SettingsStore.INFO_PROJECT_EXPANDED] ?: false)
    }
}
