package com.cyberex.client.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambda for the subscription import prompt, wrapped once under a fixed group key.
object `ComposableSingletons$SubscriptionImportPromptKt` {

/**
 * This is fixed text with no captured state, so the untracked instance is created once and reused
 * on every recomposition.
 */
internal val `lambda$1042227926`: @Composable (RowScope.() -> Unit) = composableLambdaInstance(1042227926, false, @Composable { it: RowScope ->
    Text(text = "Отмена")
}) as @Composable (RowScope.() -> Unit)
}
