package com.cyberex.client.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Singleton Compose lambdas. */
internal object ComposableSingletonsLegacySettingsPage {

    // ── Кнопка «← Настройки» — текст ─────────────────────────────────────────
    @JvmField
    val backToSettingsLabel: @Composable (RowScope.() -> Unit) = { Text("← Настройки") }
}
