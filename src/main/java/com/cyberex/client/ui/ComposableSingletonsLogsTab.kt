package com.cyberex.client.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.cyberex.client.R

/** Singleton Compose lambdas. */
internal object ComposableSingletonsLogsTab {

    // ── Кнопка «Скопировать отчёт» — текст ───────────────────────────────────
    @JvmField
    val copyReportLabel: @Composable (RowScope.() -> Unit) = { Text("Скопировать отчёт") }

    // ── Очистить логи ─────────────────────────────────────────────────────────
    @JvmField
    val clearLogsIcon: @Composable (() -> Unit) = { Icon(Icons.Outlined.Delete, stringResource(R.string.action_clear), Modifier.size(22.dp), tint = Color.White) }
}
