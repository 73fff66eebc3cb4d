package com.cyberex.client

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each text lambda is built once and shared by every caller.
 */
object ComposableSingletonsSupportDiagnostics {
	val lambda133906510: @Composable () -> Unit = { Text("Проверка подключения") }

	val lambda1134128328: @Composable RowScope.() -> Unit = { Text("Отмена") }
}
