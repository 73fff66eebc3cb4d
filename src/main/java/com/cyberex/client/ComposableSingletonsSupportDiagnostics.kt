/*
 * Keeps two shared Compose text lambdas, a connection-check title and a cancel label, built once
 * with the object.
 */
package com.cyberex.client

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsSupportDiagnostics {
	val connectionCheckTitle: @Composable () -> Unit = { Text("Проверка подключения") }

	val cancelButtonLabel: @Composable RowScope.() -> Unit = { Text("Отмена") }
}
