/*
 * Holds the fixed Compose snippets that the settings tab uses as labels, placeholders, tags and a
 * spacer. Each is built once in a singleton object, so recompositions reuse the same lambda
 * instead of allocating a new one. The eight label and placeholder lambdas go through
 * composableLambdaInstance with a numeric key, while the spacer and tags are plain lambdas with a
 * ColumnScope or RowScope receiver. None reads state, so they can be used in any order.
 */
package com.cyberex.client.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

// Shared composable lambdas for the settings tab, each wrapped once under a fixed group key.
object ComposableSingletonsSettingsTab {

/**
 * It captures nothing, so one instance is shared. weight(1f) needs the ColumnScope receiver and
 * makes the spacer take all leftover height, which pushes later items down.
 */
internal val fillHeightSpacer: @Composable (ColumnScope.() -> Unit) = {
    Spacer(modifier = Modifier.fillMaxWidth().weight(1.0f))
}

/**
 * composableLambdaInstance wraps the block under its numeric key with tracking off, since the
 * block captures nothing. The cast turns the returned wrapper into the plain composable function
 * type that label slots take. softWrap false with maxLines 1 and Ellipsis keeps a long label on
 * one line, ending in an ellipsis.
 */
internal val linkLabel: @Composable (() -> Unit) = composableLambdaInstance(-590865652, false, @Composable {
    Text(text = "Ссылка cyberex://", softWrap = false, maxLines = 1, overflow = TextOverflow.Ellipsis)
}) as @Composable (() -> Unit)

/**
 * The placeholder shows the expected link shape with v, host, peer and password query parameters.
 * Being long, it relies on the ellipsis to fit a narrow field.
 */
internal val linkPlaceholder: @Composable (() -> Unit) = composableLambdaInstance(1208928525, false, @Composable {
    Text(text = "cyberex://connect?v=2&host=ip&peer=порт&password=пароль", softWrap = false, maxLines = 1, overflow = TextOverflow.Ellipsis)
}) as @Composable (() -> Unit)

internal val serverLabel: @Composable (() -> Unit) = composableLambdaInstance(-1783211900, false, @Composable {
    Text(text = "IP сервера или домен", softWrap = false, maxLines = 1, overflow = TextOverflow.Ellipsis)
}) as @Composable (() -> Unit)

/**
 * With no overflow argument, Text uses its default, so anything past one line is clipped rather
 * than ellipsized.
 */
internal val serverPlaceholder: @Composable (() -> Unit) = composableLambdaInstance(-1950164027, false, @Composable {
    Text(text = "1.2.3.4", maxLines = 1)
}) as @Composable (() -> Unit)

internal val peerPortLabel: @Composable (() -> Unit) = composableLambdaInstance(1179735725, false, @Composable {
    Text(text = "Порт PEER", softWrap = false, maxLines = 1)
}) as @Composable (() -> Unit)

internal val peerPortPlaceholder: @Composable (() -> Unit) = composableLambdaInstance(-347468370, false, @Composable {
    Text(text = "46000", maxLines = 1)
}) as @Composable (() -> Unit)

internal val serverWithoutPortLabel: @Composable (() -> Unit) = composableLambdaInstance(-1143193025, false, @Composable {
    Text(text = "IP сервера или домен (без порта)", softWrap = false, maxLines = 1, overflow = TextOverflow.Ellipsis)
}) as @Composable (() -> Unit)

internal val serverWithoutPortPlaceholder: @Composable (() -> Unit) = composableLambdaInstance(-875648128, false, @Composable {
    Text(text = "1.2.3.4 (или test.com)", softWrap = false, maxLines = 1, overflow = TextOverflow.Ellipsis)
}) as @Composable (() -> Unit)

/**
 * The RowScope receiver is unused in the body but lets this fill a row content slot. It uses
 * SemiBold, while the two login tags below use Bold.
 */
internal val activeTag: @Composable (RowScope.() -> Unit) = {
    Text(text = "Активно", fontWeight =FontWeight.SemiBold, maxLines = 1, style =MaterialTheme.typography. labelMedium)
}

/**
 * This has the same text and style as the next lambda, but each use keeps a separate instance.
 */
internal val accountLoginTag: @Composable (RowScope.() -> Unit) = {
    Text(text = "Вход", fontWeight =FontWeight.Bold, maxLines = 1, style =MaterialTheme.typography. labelMedium)
}

internal val autoLoginTag: @Composable (RowScope.() -> Unit) = {
    Text(text = "Вход", fontWeight =FontWeight.Bold, maxLines = 1, style =MaterialTheme.typography. labelMedium)
}
}
