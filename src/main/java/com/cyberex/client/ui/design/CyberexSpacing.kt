/*
 * Spacing scale in dp, stepping by 4dp up to 24dp, then by 8dp.
 */
package com.cyberex.client.ui.design

import androidx.compose.ui.unit.dp

object CyberexSpacing {
    val None = 0.dp
    val Xxs = 4.dp
    val Xs = 8.dp
    val Sm = 12.dp
    val Md = 16.dp
    val Lg = 20.dp
    val Xl = 24.dp
    val Xxl = 32.dp
    val Xxxl = 40.dp
}
