/*
 * Persists the manual-ports flag from a deploy action; other action types throw
 * ClassCastException.
 */
package com.cyberex.client.ui

import com.cyberex.client.SettingsStore

internal suspend fun saveManualPortsEnabled(store: SettingsStore, action: DeployAction) {
    val enabled = (action as DeployAction.ManualPortsChanged).enabled
    store.saveManualPortsEnabled(enabled)
}
