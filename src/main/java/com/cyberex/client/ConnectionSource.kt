package com.cyberex.client

/**
 * As a data class, equality and toString cover every field, password included.
 */
data class ConnectionSource(
	val peer: String,
	val password: String,
	val hashes: String,
	val hashesFromLink: Boolean,
)
