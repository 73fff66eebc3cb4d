package com.cyberex.client

import java.net.URI
import java.net.URL

/**
 * The URL the app opens for a server [address]. When the system property `cyberex.local.port` is
 * set (a local run or a test), every server address goes to 127.0.0.1 on that port with its path
 * and query kept; otherwise the address is used as given.
 */
internal fun serverUrl(address: String): URL {
    val port = System.getProperty("cyberex.local.port")?.toInt() ?: return URL(address)
    val uri = URI(address)
    return URL(uri.scheme, "127.0.0.1", port, uri.rawPath + (uri.rawQuery?.let { "?$it" } ?: ""))
}
