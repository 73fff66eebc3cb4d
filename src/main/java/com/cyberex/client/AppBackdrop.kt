/*
 * Paints a full-screen vertical gradient built from the current Material color scheme, with
 * separate blend weights for dark and light themes.
 */
package com.cyberex.client

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance

@Composable
fun AppBackdrop(modifier: Modifier = Modifier) {
    val scheme = MaterialTheme.colorScheme
    // Background luminance below 0.22 counts as dark.
    val dark = scheme.background.luminance() < .22f
    // Keyed on the colors it reads, so the brush is rebuilt only when the theme changes. In dark
    // mode the top is background moved 18% toward surface; light mode uses 78% and 30%.
    val brush = remember(scheme.background, scheme.surface, scheme.surfaceVariant, dark) {
        Brush.verticalGradient(
            if (dark) listOf(
                lerp(scheme.background, scheme.surface, .18f),
                scheme.background,
                lerp(scheme.surfaceVariant, scheme.background, .72f),
            ) else listOf(
                lerp(scheme.background, scheme.surface, .78f),
                scheme.background,
                lerp(scheme.surfaceVariant, scheme.background, .30f),
            )
        )
    }
    Box(modifier.fillMaxSize().background(brush))
}
