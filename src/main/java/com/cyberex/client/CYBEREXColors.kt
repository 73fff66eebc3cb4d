/*
 * Shared Compose colors for accent and status, the terminal palette and donate uses.
 */
package com.cyberex.client

import androidx.compose.ui.graphics.Color

object CYBEREXColors {
    // ── Accent / Status ──
    val connected = Color(0xFF4CAF50)
    val brand = Color(0xFF00E5C0)
    val brandDeep = Color(0xFF00B8A3)
    val warning = Color(0xFFFFA726)

    // ── Terminal palette ──
    val terminalBg = Color(0xFF1A1A2E)
    /**
     * Each RGB channel is lower than in terminalBg.
     */
    val terminalBgDark = Color(0xFF0D0D1A)
    val terminalText = Color(0xFFE0E0E0)
    /**
     * Same ARGB value as connected.
     */
    val terminalGreen = Color(0xFF4CAF50)
    val terminalBlue = Color(0xFF42A5F5)
    val terminalCyan = Color(0xFF00BCD4)
    val terminalRed = Color(0xFFEF5350)
    val terminalCounter = Color(0xFF1E88E5)

    // ── Donate ──
    val donate = Color(0xFF8B3FFD)
}
