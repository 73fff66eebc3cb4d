package com.cyberex.client

/**
 * Prompts only when switching into tcp_tls from another transport without prior acknowledgement.
 */
internal fun shouldConfirmTcpTransport(
	currentTransport: String,
	requestedTransport: String,
	warningAcknowledged: Boolean,
): Boolean =
	!warningAcknowledged && currentTransport != "tcp_tls" && requestedTransport == "tcp_tls"
