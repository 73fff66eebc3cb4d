/*
 * Lists server CPU architectures, each with an asset name and a display label.
 */
package com.cyberex.client.ui

enum class ServerArchitecture(val assetName: String, val displayName: String) {
    AMD64("cyberex-linux-amd64", "amd64"),
    ARM64("cyberex-linux-arm64", "ARM64"),
    ARMV7("cyberex-linux-armv7", "ARM32")
}
