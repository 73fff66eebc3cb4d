package com.cyberex.client.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable lambda for the subscription import prompt, created once.
object ComposableSingletonsSubscriptionImportPrompt {

/**
 * This is fixed text with no captured state, so one instance is created once and reused on every
 * recomposition.
 */
internal val cancelLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = "Отмена")
}
}
