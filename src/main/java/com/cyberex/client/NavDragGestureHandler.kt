/*
 * Turns horizontal swipes into tab switches over activeNavItems. While dragging, it writes the
 * neighbour's index and a progress value into shared Compose states, where -1 and 0 mean no
 * target. On drag end, shouldCommitNavigationSwipe decides from that progress whether the target's
 * id becomes the selected tab, and end or cancel always resets both states.
 */
package com.cyberex.client

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.abs

internal class NavDragGestureHandler(
    private val dragTargetIndex: MutableIntState,
    private val dragProgress: MutableFloatState,
    private val activeNavItems: List<NavItem>,
    private val selectedTabState: MutableIntState,
    private val navigationDragSlop: Float
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Signed distance since the drag started, negative when moving left; it is zeroed in
        // onDragStart.
        var dragOffset = 0f
        detectHorizontalDragGestures(
            onDragStart = {
                dragOffset = 0f
                dragTargetIndex.intValue = -1
                dragProgress.floatValue = 0f
            },
            onDragEnd = {
                if (dragTargetIndex.intValue in activeNavItems.indices && shouldCommitNavigationSwipe(dragProgress.floatValue)) {
                    // selectedTabState holds an item id rather than a list index, so the target
                    // index is mapped to its item's id.
                    selectedTabState.intValue = activeNavItems[dragTargetIndex.intValue].id
                    // Landing on id 4 also clears unread errors in TunnelManager.
                    if (selectedTabState.intValue == 4) TunnelManager.clearUnreadErrors()
                }
                dragTargetIndex.intValue = -1
                dragProgress.floatValue = 0f
            },
            onDragCancel = {
                dragTargetIndex.intValue = -1
                dragProgress.floatValue = 0f
            },
            onHorizontalDrag = { change, dragAmount ->
                change.consume()
                dragOffset += dragAmount
                if (abs(dragOffset) < navigationDragSlop) {
                    // Under the slop nothing is targeted: with slop 20, an offset of -12 leaves
                    // the target at -1.
                    dragTargetIndex.intValue = -1
                    dragProgress.floatValue = 0f
                    return@detectHorizontalDragGestures
                }
                val currentIndex = activeNavItems.indexOfFirst { it.id == selectedTabState.intValue }
                val nextIndex = if (dragOffset < 0f) currentIndex + 1 else currentIndex - 1
                if (nextIndex in activeNavItems.indices) {
                    // If the selected id is not in the list, currentIndex is -1, so a leftward
                    // drag targets index 0.
                    dragTargetIndex.intValue = nextIndex
                    dragProgress.floatValue = navigationSwipeProgress(dragOffset, size.width)
                } else {
                    dragTargetIndex.intValue = -1
                    dragProgress.floatValue = 0f
                }
            }
        )
    }
}
