package com.cyberex.client.ui.design

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import com.cyberex.client.CYBEREXColors

/**
 * Colours outside the Material scheme, such as the log terminal's.
 */
data class CyberexExtendedColors(
    val terminalBackground: Color,
    val terminalText: Color,
    val terminalMuted: Color,
) {
    companion object {
        /** The dark theme takes the deeper terminal background. */
        fun of(dark: Boolean) = CyberexExtendedColors(
            terminalBackground = if (dark) CYBEREXColors.terminalBgDark else CYBEREXColors.terminalBg,
            terminalText = CYBEREXColors.terminalText,
            terminalMuted = CYBEREXColors.terminalText.copy(alpha = 0.6f),
        )
    }
}

val LocalCyberexExtendedColors = staticCompositionLocalOf { CyberexExtendedColors.of(dark = false) }
