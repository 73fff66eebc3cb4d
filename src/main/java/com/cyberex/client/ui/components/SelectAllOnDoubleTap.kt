/*
 * Watches single-pointer taps and calls the select-all callback when two clean taps land close
 * together in time and space. Events are read in the Initial pass with checks that ignore
 * consumption, and nothing here consumes them. The loop keeps the last qualifying release time and
 * position between events. A matching second release launches the callback on the composition's
 * scope and clears that state.
 */
package com.cyberex.client.ui.components

import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.changedToDownIgnoreConsumed
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal fun Modifier.selectAllOnDoubleTap(onSelectAll: () -> Unit): Modifier = composed {
    val currentOnSelectAll = rememberUpdatedState(onSelectAll)
    val scope = rememberCoroutineScope()
    val viewConfiguration = LocalViewConfiguration.current
    val density = LocalDensity.current
    // This limits the distance between the two releases; at density 2.0 it is 96 px.
    val maxDeltaPx = with(density) { 48.dp.toPx() }

    val doubleTapHandler = remember(viewConfiguration, maxDeltaPx, scope, currentOnSelectAll) {
        suspend fun androidx.compose.ui.input.pointer.PointerInputScope.detectDoubleTap() {
            awaitPointerEventScope {
                var lastUpUptime = 0L
                var lastUpPosition = Offset.Zero
                var gestureStartPosition = Offset.Zero
                var gestureMoved = false

                while (true) {
                    // The Initial pass sees events before child handlers, so a tap is still
                    // noticed when a child consumes it.
                    val event = awaitPointerEvent(PointerEventPass.Initial)
                    // Any multi-pointer event drops the pending first tap, so a pinch cannot count
                    // as half of a double tap.
                    if (event.changes.size != 1) {
                        lastUpUptime = 0L
                        continue
                    }

                    val change = event.changes.first()
                    if (change.changedToDownIgnoreConsumed()) {
                        gestureStartPosition = change.position
                        gestureMoved = false
                    }
                    // Once the pointer strays past touch slop from where it went down, that
                    // release is no longer a tap.
                    if ((change.position - gestureStartPosition).getDistance() > viewConfiguration.touchSlop) {
                        gestureMoved = true
                    }

                    if (change.changedToUpIgnoreConsumed()) {
                        val elapsed = change.uptimeMillis - lastUpUptime
                        // A zero lastUpUptime means no first tap is pending. For example, with
                        // elapsed 200 ms, a 40 ms minimum and a 300 ms timeout, the pair matches.
                        if (
                            !gestureMoved &&
                            lastUpUptime != 0L &&
                            elapsed <= viewConfiguration.doubleTapTimeoutMillis &&
                            elapsed >= viewConfiguration.doubleTapMinTimeMillis &&
                            (change.position - lastUpPosition).getDistance() <= maxDeltaPx
                        ) {
                            // rememberUpdatedState means the latest onSelectAll runs even if the
                            // lambda changed after this handler was built.
                            scope.launch {
                                // Short delay before the callback runs.
                                delay(80L)
                                currentOnSelectAll.value()
                            }
                            // Clearing this makes a third tap start a new pair instead of firing
                            // again.
                            lastUpUptime = 0L
                        } else {
                            // A dragged release clears the pending tap. A clean release becomes
                            // the first tap of a possible pair.
                            lastUpUptime = if (gestureMoved) 0L else change.uptimeMillis
                            lastUpPosition = change.position
                        }
                    }
                }
            }
        }

        PointerInputEventHandler { detectDoubleTap() }
    }

    this.pointerInput(Unit, doubleTapHandler)
}
