/*
 * Draws a full-width card whose fill, border and elevation change with the theme. The background
 * counts as dark when its luminance is below 0.22. The two private helpers and the card body each
 * repeat that same test, so all four checks must change together. Caller content is laid out in a
 * padded, spaced Column inside the card's shape and border.
 */
package com.cyberex.client.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.dp
import com.cyberex.client.ui.design.CyberexShapes
import com.cyberex.client.ui.design.CyberexSpacing

@Composable
private fun appSectionCardColor(): Color {
    val colorScheme = MaterialTheme.colorScheme
    // On dark themes the fill lies 82% of the way from background to surface. On light themes the
    // surface is tinted 28% toward surfaceVariant.
    return if (colorScheme.background.luminance() < 0.22f) {
        lerp(colorScheme.background, colorScheme.surface, 0.82f)
    } else {
        lerp(colorScheme.surface, colorScheme.surfaceVariant, 0.28f)
    }
}

@Composable
private fun appSectionCardBorderColor(): Color {
    val colorScheme = MaterialTheme.colorScheme
    return if (colorScheme.background.luminance() < 0.22f) {
        // The border is slightly more opaque on dark backgrounds, 0.32 against 0.24.
        colorScheme.outlineVariant.copy(alpha = 0.32f)
    } else {
        colorScheme.outlineVariant.copy(alpha = 0.24f)
    }
}

@Composable
fun AppSectionCard(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(CyberexSpacing.Md),
    verticalArrangement: Arrangement.Vertical = Arrangement.spacedBy(CyberexSpacing.Md),
    content: @Composable ColumnScope.() -> Unit
) {
    val shape = CyberexShapes.Card
    val containerColor = appSectionCardColor()
    val contentColor = MaterialTheme.colorScheme.onSurface
    val border = BorderStroke(1.dp, appSectionCardBorderColor())
    // Dark backgrounds get a softer shadow and no tonal lift.
    val shadowElevation = if (MaterialTheme.colorScheme.background.luminance() < 0.22f) 4.dp else 10.dp
    val tonalElevation = if (MaterialTheme.colorScheme.background.luminance() < 0.22f) 0.dp else 2.dp
    // The caller's modifier is applied first and fillMaxWidth is chained after it.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = shape,
        color = containerColor,
        contentColor = contentColor,
        tonalElevation = tonalElevation,
        shadowElevation = shadowElevation,
        border = border
    ) {
        // Padding goes on this inner Column, so it sits inside the border.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(contentPadding),
            verticalArrangement = verticalArrangement
        ) {
            // Content runs in ColumnScope, so children can use Column modifiers such as weight.
            content()
        }
    }
}
