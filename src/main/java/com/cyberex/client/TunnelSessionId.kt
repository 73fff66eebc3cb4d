package com.cyberex.client

import java.security.SecureRandom

/**
 * 16 random bytes become 32 lowercase hex characters; the mask stops negative bytes
 * sign-extending.
 */
internal fun newTunnelSessionId(fillBytes: (ByteArray) -> Unit = SecureRandom()::nextBytes): String =
	ByteArray(16).also(fillBytes).joinToString("") { "%02x".format(it.toInt() and 0xff) }
