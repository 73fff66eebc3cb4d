/*
 * Gives composables read access to the extended colour set.
 */
package com.cyberex.client.ui.design

import androidx.compose.runtime.Composable

/**
 * Design-token access for composables.
 */
object CyberexTheme {
    val extendedColors: CyberexExtendedColors
        /**
         * Read only during composition, from the current value of the composition local.
         */
        @Composable get() = LocalCyberexExtendedColors.current
}
