/*
 * Holds two fixed Compose lambdas that each draw one Russian text label in a RowScope. Callers can
 * pass the same instance as button content instead of building a new lambda each time.
 */
package com.cyberex.client.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

// Button labels of the app update dialog
object ComposableSingletonsAppUpdateDialog {
    /**
     * This label is semi-bold while the other is bold, so the second label stands out more.
     */
    internal val laterLabel: @Composable RowScope.() -> Unit = {
        Text("Позже", fontWeight = FontWeight.SemiBold)
    }

    internal val updateLabel: @Composable RowScope.() -> Unit = {
        Text("Обновить", fontWeight = FontWeight.Bold)
    }
}
