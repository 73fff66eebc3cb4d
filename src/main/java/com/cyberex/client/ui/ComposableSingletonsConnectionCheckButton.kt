/*
 * Holds two fixed Compose lambdas with Russian labels: one for RowScope button content and one
 * with no receiver.
 */
package com.cyberex.client.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Labels of the connection check dialog
object ComposableSingletonsConnectionCheckButton {
    internal val understoodLabel: @Composable RowScope.() -> Unit = {
        Text("Понятно")
    }

    /**
     * Without a RowScope receiver, this lambda suits a plain composable slot rather than button
     * content.
     */
    internal val connectionCheckTitle: @Composable () -> Unit = {
        Text("Проверка подключения")
    }
}
