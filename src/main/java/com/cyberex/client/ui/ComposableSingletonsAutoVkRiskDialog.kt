/*
 * Keeps two text-only Compose lambdas, each showing one fixed Russian label in a RowScope, ready
 * to pass as button content.
 */
package com.cyberex.client.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Button labels of the auto VK risk dialog
object ComposableSingletonsAutoVkRiskDialog {
    /**
     * Neither label here sets a font weight, so both use the surrounding text style.
     */
    internal val dontRemindLabel: @Composable RowScope.() -> Unit = {
        Text("Не напоминать")
    }

    internal val understoodLabel: @Composable RowScope.() -> Unit = {
        Text("Понятно")
    }
}
