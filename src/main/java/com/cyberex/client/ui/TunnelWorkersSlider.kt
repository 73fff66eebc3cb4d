/*
 * Draws a worker-count picker: a header row with a label, an info button and the current count,
 * above a custom stepped slider drawn on a Canvas. TunnelWorkersControl snaps both the maximum and
 * the incoming value to multiples of 9 with roundToGroup, then gives the slider a range from 9 to
 * that maximum with step 9. The slider turns arrow keys, drags and taps into values snapped by
 * snap and toValue and reports them through onValueChange. It keeps no value of its own, so the
 * caller must store each new value and pass it back before the thumb moves.
 */
package com.cyberex.client.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

@Composable
fun TunnelWorkersControl(
    value: Float,
    maximum: Float,
    enabled: Boolean,
    onValueChange: (Float) -> Unit,
    onInfo: () -> Unit
) {
    // The limit goes through roundToGroup, so the slider's end is a multiple of 9 not above
    // maximum: for 96, 96/9 rounds to 11, and 99 is clamped to 90.
    val maxWorkers = maximum.roundToGroup(maximum)
    // The value is clamped, then rounded to a multiple of 9, so 50 becomes 54. roundToGroup never
    // returns less than 9, so this clamp range is never empty.
    val workers = value.coerceIn(9f, maxWorkers).roundToGroup(maxWorkers)
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Text("Потоки", style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
                IconButton(onClick = onInfo, modifier = Modifier.size(28.dp)) { Icon(Icons.Outlined.Info, contentDescription = "Информация о потоках", modifier = Modifier.size(20.dp)) }
            }
            // Shows the snapped count rather than the raw value, and switches to a muted color
            // when disabled.
            Text(
                workers.toInt().toString(),
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold,
                color = if (enabled) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // The range starts at 9 with step 9 and ends on a multiple of 9, so every value the slider
        // reports is itself a multiple of 9.
        CompactSteppedSlider(
            value = workers,
            onValueChange = onValueChange,
            valueRange = 9f..maxWorkers,
            stepSize = 9f,
            enabled = enabled,
            modifier = Modifier.fillMaxWidth()
        )
    }
}

/**
 * Holds only its focus flag as state, and draws the track, stop dots and thumb from the value it
 * is given.
 */
@Composable
fun CompactSteppedSlider(
    value: Float,
    onValueChange: (Float) -> Unit,
    valueRange: ClosedFloatingPointRange<Float>,
    stepSize: Float,
    enabled: Boolean,
    modifier: Modifier = Modifier
) {
    // When disabled, the colors keep their hue but get a lower alpha, so the track looks greyed
    // out.
    val activeColor = MaterialTheme.colorScheme.primary.copy(alpha = if (enabled) 1f else .38f)
    val inactiveColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = if (enabled) 1f else .55f)
    val thumbColor = MaterialTheme.colorScheme.surface
    val focusColor = MaterialTheme.colorScheme.primary
    val density = LocalDensity.current
    val thumbRadius = with(density) { 9.dp.toPx() }
    val lineStroke = with(density) { 5.dp.toPx() }
    var isFocused by remember { mutableStateOf(false) }

    // The pointer handlers restart only when enabled changes. They read the callback, value, range
    // and step through these updated states, so they see the latest arguments without restarting
    // on each recomposition.
    val currentOnValueChange by rememberUpdatedState(onValueChange)
    val currentValue by rememberUpdatedState(value)
    val currentRange by rememberUpdatedState(valueRange)
    val currentIncrement by rememberUpdatedState(stepSize)

    Canvas(
        modifier = modifier
            .height(34.dp)
            .onFocusChanged { isFocused = it.isFocused }
            .onPreviewKeyEvent { event ->
                if (!enabled || event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Only key-down events are handled, and only while enabled. Right or up adds one
                // step and left or down removes one, with the result snapped and clamped to the
                // range. Returning true consumes the key.
                when (event.key) {
                    Key.DirectionRight, Key.DirectionUp -> {
                        currentOnValueChange((currentValue + currentIncrement).snap(currentRange, currentIncrement))
                        true
                    }
                    Key.DirectionLeft, Key.DirectionDown -> {
                        currentOnValueChange((currentValue - currentIncrement).snap(currentRange, currentIncrement))
                        true
                    }
                    else -> false
                }
            }
            .semantics {
                // Here steps counts the stops between the two ends: the range 9..90 with step 9
                // has 9 intervals, which gives 8.
                progressBarRangeInfo = ProgressBarRangeInfo(
                    current = value,
                    range = valueRange,
                    steps = ((valueRange.endInclusive - valueRange.start) / stepSize).roundToInt().minus(1).coerceAtLeast(0)
                )
            }
            .focusable(enabled)
            .pointerInput(enabled) {
                // When disabled, the block returns at once and no gestures are detected until
                // enabled changes and restarts it.
                if (!enabled) return@pointerInput
                // A value is reported when the drag starts and again on every move; size is the
                // element's size in pixels. Consuming each change keeps other handlers from acting
                // on the same pointer movement.
                detectDragGestures(
                    onDragStart = { currentOnValueChange(it.toValue(thumbRadius, size.width.toFloat(), currentRange, currentIncrement)) },
                    onDrag = { change, _ ->
                        change.consume()
                        currentOnValueChange(change.position.toValue(thumbRadius, size.width.toFloat(), currentRange, currentIncrement))
                    }
                )
            }
            .pointerInput(enabled) {
                if (!enabled) return@pointerInput
                // A separate tap detector lets a single tap without movement jump the thumb to the
                // tapped stop.
                detectTapGestures(onTap = { currentOnValueChange(it.toValue(thumbRadius, size.width.toFloat(), currentRange, currentIncrement)) })
            }
    ) {
        // The track is inset by the thumb radius on both sides, so the thumb stays inside the
        // canvas at either end.
        val y = size.height / 2f
        val startX = thumbRadius
        val endX = size.width - thumbRadius
        val trackWidth = endX - startX
        // The denominator is at least 1, which avoids dividing by zero on an empty range. For
        // example, 54 in 9..90 gives 45/81 ≈ 0.56.
        val fraction = ((value - valueRange.start) / (valueRange.endInclusive - valueRange.start).coerceAtLeast(1f)).coerceIn(0f, 1f)
        val thumbX = startX + trackWidth * fraction
        // Counts intervals, with a minimum of 1. Drawing steps + 1 dots puts one at each end and
        // one at every stop, and a dot is active when it lies at or left of the thumb.
        val steps = ((valueRange.endInclusive - valueRange.start) / stepSize).roundToInt().coerceAtLeast(1)

        drawLine(inactiveColor, Offset(startX, y), Offset(endX, y), lineStroke, StrokeCap.Round)
        drawLine(activeColor, Offset(startX, y), Offset(thumbX, y), lineStroke, StrokeCap.Round)

        repeat(steps + 1) { step ->
            val x = startX + trackWidth * (step.toFloat() / steps.toFloat())
            drawCircle(if (x <= thumbX) activeColor else inactiveColor, 2.dp.toPx(), Offset(x, y))
        }

        // The thumb is a filled disc with a ring drawn over it. When focused, the ring is larger,
        // thicker and drawn in the focus color.
        drawCircle(activeColor, thumbRadius, Offset(thumbX, y))
        drawCircle(
            color = if (isFocused) focusColor else thumbColor,
            radius = if (isFocused) thumbRadius + 2.dp.toPx() else thumbRadius,
            center = Offset(thumbX, y),
            style = Stroke(width = if (isFocused) 3.dp.toPx() else 2.dp.toPx())
        )
    }
}

private fun Float.snap(range: ClosedFloatingPointRange<Float>, step: Float): Float {
    // Rounds the distance from the range start to a whole number of steps, then clamps. In 9..90
    // with step 9, pressing right at 90 gives 99, which becomes 10 steps and is clamped back to
    // 90.
    val steps = ((this - range.start) / step).roundToInt()
    return (range.start + steps * step).coerceIn(range.start, range.endInclusive)
}

// Maps a horizontal touch position on the track to a snapped slider value.
private fun Offset.toValue(thumbRadius: Float, width: Float, range: ClosedFloatingPointRange<Float>, step: Float): Float {
    val start = thumbRadius
    // Keeping end at least start + 1 keeps the divisor positive on a canvas narrower than two
    // thumb radii. Positions outside the track map to its ends.
    val end = (width - thumbRadius).coerceAtLeast(start + 1f)
    val fraction = ((x.coerceIn(start, end) - start) / (end - start)).coerceIn(0f, 1f)
    // With a 27 px radius and a width of 327, x = 150 gives 123/273 ≈ 0.45. In 9..90 that is about
    // 45.5, which snap turns into 4 steps, so 45.
    val raw = range.start + fraction * (range.endInclusive - range.start)
    return raw.snap(range, step)
}

// Rounds to the nearest multiple of 9, kept between 9 and the largest multiple of 9 not above maxW.
fun Float.roundToGroup(maxW: Float = 96f): Float {
    // toInt truncates maxW, and values below 9 are raised to 9. This keeps maxGroup at 9 or more,
    // so the clamp below always has a valid range.
    val m = maxW.toInt().coerceAtLeast(9)
    val maxGroup = (m / 9) * 9f
    // For 50 with maxW 96, 50/9 ≈ 5.56 rounds to 6, giving 54. For 4, the ratio rounds to 0, which
    // is raised to 9.
    return ((this / 9f).roundToInt() * 9).toFloat().coerceIn(9f, maxGroup)
}
