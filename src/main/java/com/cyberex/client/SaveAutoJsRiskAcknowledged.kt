package com.cyberex.client

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Global flag, not scoped to a profile like most settings here.
 */
internal fun MutablePreferences.saveAutoJsRiskAcknowledged(acknowledged: Boolean) {
    this[SettingsStore.AUTO_JS_RISK_ACKNOWLEDGED] = acknowledged
}
