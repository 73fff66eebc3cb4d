/*
 * Persists the Docker-install flag from a deploy action; other action types throw
 * ClassCastException.
 */
package com.cyberex.client.ui

import com.cyberex.client.SettingsStore

internal suspend fun saveDockerInstall(store: SettingsStore, action: DeployAction) {
    val enabled = (action as DeployAction.DockerInstallChanged).enabled
    store.saveDockerInstall(enabled)
}
