package com.cyberex.client

/** The active profile's server-setup settings, secrets already decrypted (empty when missing). */
data class DeploySettingsSnapshot(
    val activeProfile: Int,
    val ip: String,
    val login: String,
    val password: String,
    val webLogin: String,
    val webPassword: String,
    val newStaticPassword: String,
    val sshPort: String,
    val manualPortsEnabled: Boolean,
    val manualPeerPort: Int,
    val manualWebPort: Int,
    val sshKeysMode: Boolean,
    val dockerInstall: Boolean,
    val sshPrivateKey: String,
    val sshKeyPassphrase: String,
    val sshCertificate: String,
)
