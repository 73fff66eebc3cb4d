/*
 * Describes one navigation entry: an id, a string-resource label, and icons for its selected and
 * unselected states.
 */
package com.cyberex.client

import androidx.annotation.StringRes
import androidx.compose.ui.graphics.vector.ImageVector

internal data class NavItem(
    val id: Int,
    @StringRes val labelRes: Int,
    val selectedIcon: ImageVector,
    val unselectedIcon: ImageVector,
)
