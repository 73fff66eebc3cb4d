/*
 * Records globally, not per profile, whether the tunnel was running.
 */
package com.cyberex.client

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyTunnelWasRunning(running: Boolean) {
    this[SettingsStore.TUNNEL_WAS_RUNNING] = running
}
