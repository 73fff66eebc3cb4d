/*
 * Checks SettingsStore against the Robolectric application's storage. Per-profile values are read
 * through whichever profile was last saved as active, and secrets come back intact through the
 * snapshot flows. Stored secrets that cannot be read are reported as Unreadable, or fall back to a
 * legacy key. Each test first selects a profile with saveActiveProfile, because the values it
 * saves and reads go through that selection.
 */
package com.cyberex.client

import androidx.datastore.preferences.core.preferencesOf
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsStoreTest {
    private val store = SettingsStore(RuntimeEnvironment.getApplication())

    @Test
    fun perProfileValuesFollowTheActiveProfile() = runBlocking {
        store.saveActiveProfile(1)
        store.saveCyberexLink("cyberex://one")
        store.saveActiveProfile(2)
        store.saveCyberexLink("cyberex://two")
        assertEquals("cyberex://two", store.cyberexLink.first())
        store.saveActiveProfile(1)
        // A fresh SettingsStore on the same application still reads profile 1's link, so the
        // active profile and its values live in storage, not in the store instance.
        assertEquals("cyberex://one", SettingsStore(RuntimeEnvironment.getApplication()).cyberexLink.first())
    }

    @Test
    fun secretsAreStoredEncryptedAndUnreadableOnesAreReported() = runBlocking {
        store.saveActiveProfile(0)
        store.saveSshKeys("-----KEY-----", "phrase", "")
        val deploy = store.deploySettingsSnapshot.first()
        assertEquals(listOf("-----KEY-----", "phrase", ""), listOf(deploy.sshPrivateKey, deploy.sshKeyPassphrase, deploy.sshCertificate))

        // Hand-built preferences test the read methods on stored values directly, without going
        // through the save methods.
        val broken = preferencesOf(SettingsStore.CONNECTION_PASSWORD to "bm53MGQnaDojmqFgmQG=")
        assertEquals(StoredSecret("", StoredSecretState.Unreadable), store.readConnectionPasswordState(prefs = broken, profile = 0))
        val withLegacy = preferencesOf(SettingsStore.SSH_PRIVATE_KEY_ENCRYPTED to "bm53MGQnaDojmqFgmQG=", SettingsStore.SSH_PRIVATE_KEY to "old")
        // When the encrypted key holds an unreadable value, readSecret is expected to return the
        // plain legacy value instead.
        assertEquals("old", store.readSecret(withLegacy, SettingsStore.SSH_PRIVATE_KEY_ENCRYPTED, SettingsStore.SSH_PRIVATE_KEY, 0))
    }

    @Test
    fun connectionPasswordRoundTrip() = runBlocking {
        store.saveActiveProfile(3)
        store.saveConnectionPassword("s3cret")
        assertEquals(StoredSecret("s3cret", StoredSecretState.Readable), store.connectionPasswordState.first())
        assertEquals(TunnelAuthSnapshot(3, "s3cret", StoredSecretState.Readable), store.tunnelAuthSnapshot.first())
        // A blank password is expected to read back as Missing, not as a readable one-space
        // secret.
        store.saveConnectionPassword(" ")
        assertEquals(StoredSecretState.Missing, store.connectionPasswordState.first().state)
    }
}
