/*
 * Maps each Preferences emission to a DeploySettingsSnapshot for the active profile and passes it
 * downstream; SettingsStoreDeployFlow feeds it from an upstream Preferences flow. The active
 * profile number is read first, because every other field is looked up under a key built from it
 * with ProfileKeys.getProfileKey. Each secret field goes through store.readSecret, which is given
 * both an encrypted key and a plain key.
 */
package com.cyberex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SettingsStoreDeployCollector(
  private val collector: FlowCollector<DeploySettingsSnapshot>,
  private val store: SettingsStore
) : FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
    // A missing profile number falls back to 0, so a store that was never given a profile reads
    // profile 0's keys.
    val activeProfile = value[SettingsStore.ACTIVE_PROFILE] ?: 0
    // Absent text fields become empty strings. A missing or blank SSH port becomes "22", so a
    // stored " " also yields "22". Missing ports default to 46000 (peer) and 46002 (web), and
    // missing flags default to false.
    val snapshot = DeploySettingsSnapshot(
      activeProfile = activeProfile,
      ip = value[SettingsStore.ProfileKeys.getProfileKey(SettingsStore.DEPLOY_IP, activeProfile)] ?: "",
      login = value[SettingsStore.ProfileKeys.getProfileKey(SettingsStore.DEPLOY_LOGIN, activeProfile)] ?: "",
      password = store.readSecret(value, SettingsStore.DEPLOY_PASSWORD_ENCRYPTED, SettingsStore.DEPLOY_PASSWORD, activeProfile),
      webLogin = value[SettingsStore.ProfileKeys.getProfileKey(SettingsStore.DEPLOY_WEB_LOGIN, activeProfile)] ?: "",
      webPassword = store.readSecret(value, SettingsStore.DEPLOY_WEB_PASSWORD_ENCRYPTED, SettingsStore.DEPLOY_WEB_PASSWORD, activeProfile),
      newStaticPassword = store.readSecret(value, SettingsStore.DEPLOY_MAIN_PASSWORD_ENCRYPTED, SettingsStore.DEPLOY_MAIN_PASSWORD, activeProfile),
      sshPort = value[SettingsStore.ProfileKeys.getProfileKey(SettingsStore.DEPLOY_SSH_PORT, activeProfile)]?.takeIf { text -> text.isNotBlank() } ?: "22",
      manualPortsEnabled = value[SettingsStore.ProfileKeys.getProfileKey(SettingsStore.MANUAL_PORTS_ENABLED, activeProfile)] ?: false,
      manualPeerPort = value[SettingsStore.ProfileKeys.getProfileKey(SettingsStore.SERVER_PEER_PORT, activeProfile)] ?: 46000,
      manualWebPort = value[SettingsStore.ProfileKeys.getProfileKey(SettingsStore.SERVER_WEB_PORT, activeProfile)] ?: 46002,
      sshKeysMode = value[SettingsStore.ProfileKeys.getProfileKey(SettingsStore.SSH_KEYS_MODE, activeProfile)] ?: false,
      dockerInstall = value[SettingsStore.ProfileKeys.getProfileKey(SettingsStore.DOCKER_INSTALL, activeProfile)] ?: false,
      sshPrivateKey = store.readSecret(value, SettingsStore.SSH_PRIVATE_KEY_ENCRYPTED, SettingsStore.SSH_PRIVATE_KEY, activeProfile),
      sshKeyPassphrase = store.readSecret(value, SettingsStore.SSH_KEY_PASSPHRASE_ENCRYPTED, SettingsStore.SSH_KEY_PASSPHRASE, activeProfile),
      sshCertificate = store.readSecret(value, SettingsStore.SSH_CERTIFICATE_ENCRYPTED, SettingsStore.SSH_CERTIFICATE, activeProfile)
    )
    // One snapshot is emitted for every upstream emission, with no filtering of repeats here.
    collector.emit(snapshot)
  }
}
