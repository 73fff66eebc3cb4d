/*
 * Fixed dimension constants for screen padding, control heights, icon sizes and content width.
 */
package com.cyberex.client.ui.design

import androidx.compose.ui.unit.dp

object CyberexSizes {
    val ScreenHorizontalPadding = 20.dp
    val ScreenTopPadding = 12.dp
    val ScreenBottomPadding = 32.dp
    val ControlHeight = 52.dp
    /**
     * At 44dp, this is 4dp below MinimumTouchTarget.
     */
    val CompactControlHeight = 44.dp
    val MinimumTouchTarget = 48.dp
    val IconSmall = 18.dp
    val IconMedium = 20.dp
    val IconLarge = 24.dp
    val ContentMaxWidth = 720.dp
    val Divider = 1.dp
}
