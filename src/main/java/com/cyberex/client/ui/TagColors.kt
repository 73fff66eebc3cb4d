/*
 * Holds the colors for one tag; the border defaults to Color.Transparent.
 */
package com.cyberex.client.ui

import androidx.compose.ui.graphics.Color

internal data class TagColors(
    val background: Color,
    val text: Color,
    val border: Color = Color.Transparent
)
