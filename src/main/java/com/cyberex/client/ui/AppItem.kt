/*
 * Describes one listed app: label, package name, optional icon, system flag.
 */
package com.cyberex.client.ui

import androidx.compose.ui.graphics.ImageBitmap

data class AppItem(
    val name: String,
    val packageName: String,
    val icon: ImageBitmap?,
    val isSystem: Boolean
)
