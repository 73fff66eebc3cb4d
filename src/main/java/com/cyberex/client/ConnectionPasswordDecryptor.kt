/*
 * Function object that decrypts a stored string using the given SecureStringStore.
 */
package com.cyberex.client

internal class ConnectionPasswordDecryptor(private val store: SecureStringStore) : (String) -> String {
    override fun invoke(value: String): String = store.decrypt(value)
}
