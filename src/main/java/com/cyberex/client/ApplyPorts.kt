/*
 * Stores the peer, web and SSH ports under the given profile's keys, not the active profile's.
 */
package com.cyberex.client

import androidx.datastore.preferences.core.MutablePreferences

/** Порты peer-сервера, веб-панели и SSH для указанного профиля. */
internal fun MutablePreferences.applyPorts(profile: Int, peer: Int, web: Int, sshPortStr: String) {
    this[SettingsStore.getProfileKey(SettingsStore.SERVER_PEER_PORT, profile)] = peer
    this[SettingsStore.getProfileKey(SettingsStore.SERVER_WEB_PORT, profile)] = web
    // The SSH port is kept as a string, while the other two are Int.
    this[SettingsStore.getProfileKey(SettingsStore.DEPLOY_SSH_PORT, profile)] = sshPortStr
}
