/*
 * Maps the app's own corner shapes onto the Material 3 shape scale, so a Material theme can use
 * them.
 */
package com.cyberex.client.ui.design

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.ui.unit.dp

val CyberexMaterialShapes: Shapes = Shapes(
    extraSmall = CyberexShapes.Small,
    small = CyberexShapes.Small,
    medium = RoundedCornerShape(16.dp),
    large = CyberexShapes.Card,
    extraLarge = CyberexShapes.Dialog,
)
