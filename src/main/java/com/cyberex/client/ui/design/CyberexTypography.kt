package com.cyberex.client.ui.design

import androidx.compose.material3.Typography

/**
 * The app's type scale, handed to MaterialTheme and read directly by a few screens.
 */
val CyberexTypography: Typography = Typography()
