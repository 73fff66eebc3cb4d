/*
 * Fixed rounded-corner shapes, with radii from 8dp for small items to 24dp for dialogs.
 */
package com.cyberex.client.ui.design

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

object CyberexShapes {
    val Small = RoundedCornerShape(8.dp)
    val Control = RoundedCornerShape(12.dp)
    val Card = RoundedCornerShape(16.dp)
    val LargeCard = RoundedCornerShape(20.dp)
    val Dialog = RoundedCornerShape(24.dp)
    /**
     * Sized by percent, so a 44dp-high control gets 22dp corners and fully round ends.
     */
    val Pill = RoundedCornerShape(percent = 50)
}
