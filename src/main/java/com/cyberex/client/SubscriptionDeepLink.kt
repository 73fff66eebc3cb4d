/*
 * Turns link text into a subscription endpoint, or null when rejected. Each failed check throws
 * inside runCatching, so any exception, including one from URI parsing or endpoint, becomes null.
 */
package com.cyberex.client

import java.net.URI
import java.net.URLDecoder

object SubscriptionDeepLink {
    // Accepts either an https URL or cyberex://subscription?url=<encoded URL>; anything else yields null.
    fun parse(text: String?): String? = runCatching {
        // Null or text over 12000 characters fails before URI parsing.
        require(text != null && text.length <= 12000)
        val uri = URI(text)
        when {
            uri.scheme == "https" -> SubscriptionConfiguration.endpoint(text)
            uri.scheme == "cyberex" &&
                uri.rawAuthority == "subscription" &&
                uri.rawPath in listOf("", "/") &&
                uri.rawFragment == null -> {
                val parameters = uri.rawQuery?.split('&') ?: error("Missing subscription")
                // Exactly one query parameter is allowed, so a query like url=a&x=b is rejected.
                require(parameters.size == 1 && parameters[0].startsWith("url="))
                val encoded = parameters[0].removePrefix("url=")
                // Percent-decoding as UTF-8 turns %3A into ':' and '+' into a space before
                // endpoint sees it.
                SubscriptionConfiguration.endpoint(URLDecoder.decode(encoded, Charsets.UTF_8.name()))
            }
            else -> throw IllegalArgumentException()
        }
    }.getOrNull()
}
