/*
 * Passes the private key, passphrase and certificate unchanged to the settings store in one call.
 */
package com.cyberex.client.ui

import com.cyberex.client.SettingsStore

suspend fun saveSshKeys(
    store: SettingsStore,
    privateKey: String,
    keyPassphrase: String,
    certificate: String
) {
    store.saveSshKeys(privateKey, keyPassphrase, certificate)
}
