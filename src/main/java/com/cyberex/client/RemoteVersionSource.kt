/*
 * Labels where a remote version was read: a release or a tag.
 */
package com.cyberex.client

internal enum class RemoteVersionSource {
    Release,
    Tag,
}
