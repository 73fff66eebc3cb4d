/*
 * Adapts a String collector to accept preferences, forwarding each snapshot's theme palette, or
 * "indigo" when unset.
 */
package com.cyberex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ThemePaletteCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SettingsStore.THEME_PALETTE] ?: "indigo")
    }
}
