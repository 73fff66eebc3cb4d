/*
 * Immutable record of a release version tag, its URL and its source.
 */
package com.cyberex.client

internal data class AppReleaseInfo(
    val versionTag: String,
    val releaseUrl: String,
    val source: RemoteVersionSource,
)
