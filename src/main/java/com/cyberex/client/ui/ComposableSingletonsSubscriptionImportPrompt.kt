package com.cyberex.client.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable lambda for the subscription import prompt, created once.
object ComposableSingletonsSubscriptionImportPromptKt {

/**
 * This is fixed text with no captured state, so one instance is created once and reused on every
 * recomposition. It is a plain lambda: a cast of composableLambdaInstance to a receiver type fails
 * Kotlin's function-arity check.
 */
internal val `lambda$1042227926`: @Composable (RowScope.() -> Unit) = {
    Text(text = "Отмена")
}
}
