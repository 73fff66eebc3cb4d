/*
 * Persists the SSH-keys mode flag from a deploy action; other action types throw
 * ClassCastException.
 */
package com.cyberex.client.ui

import com.cyberex.client.SettingsStore

internal suspend fun saveSshKeysMode(store: SettingsStore, action: DeployAction) {
    val enabled = (action as DeployAction.SshKeysModeChanged).enabled
    store.saveSshKeysMode(enabled)
}
