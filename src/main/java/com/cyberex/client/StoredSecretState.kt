package com.cyberex.client

/**
 * Outcome of reading a stored secret. A secret that exists but cannot be decrypted is reported as
 * [Unreadable] rather than as an empty value.
 */
enum class StoredSecretState { Readable, Missing, Unreadable }

// Prefers the decrypted value, falls back to a non-blank legacy value.
fun resolveStoredSecret(
    encryptedValue: String?,
    legacyValue: String?,
    decrypt: (String) -> String?,
): StoredSecret {
    if (!encryptedValue.isNullOrBlank()) {
        decrypt(encryptedValue)?.let { return StoredSecret(it, StoredSecretState.Readable) }
        // A failed decrypt still counts as Readable when a non-blank legacy value exists.
        legacyValue?.takeUnless { it.isBlank() }?.let { return StoredSecret(it, StoredSecretState.Readable) }
        // Only an undecryptable value with no usable legacy value reaches Unreadable.
        return StoredSecret("", StoredSecretState.Unreadable)
    }
    // A blank encrypted value counts as absent, so only the legacy value decides.
    legacyValue?.takeUnless { it.isBlank() }?.let { return StoredSecret(it, StoredSecretState.Readable) }
    return StoredSecret("", StoredSecretState.Missing)
}
