/*
 * Compose building blocks for a settings-style screen: a brand header, section headings, tappable
 * list rows with dividers and a circular connect button. Every colour comes from MaterialTheme, so
 * the pieces follow whatever scheme is active. SignalRow emits its own divider after each row, so
 * callers can stack rows without adding separators. SignalConnectButton turns the busy flag into a
 * rotation angle and feeds it into a Canvas draw lambda. That lambda paints soft halo rings plus
 * either a solid ring or two rotating gradient arcs.
 */
package com.cyberex.client.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.PowerSettingsNew
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.cyberex.client.R

@Composable
fun SignalBrand() = Row(
    horizontalArrangement = Arrangement.spacedBy(12.dp),
    verticalAlignment = Alignment.CenterVertically
) {
    // The mark is decorative with no content description, so the text beside it carries the
    // meaning for accessibility services.
    Icon(
        painter = painterResource(R.drawable.ic_brand_mark),
        contentDescription = null,
        modifier = Modifier.size(28.dp),
        tint = MaterialTheme.colorScheme.primary
    )
    Text(
        "Без помех",
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.headlineSmall
    )
}

/**
 * Heading semantics let screen-reader users jump between sections instead of reading every row.
 */
@Composable
fun SignalSection(title: String) = Text(
    title,
    modifier = Modifier.padding(top = 24.dp, bottom = 6.dp).semantics { heading() },
    color = MaterialTheme.colorScheme.onSurfaceVariant,
    style = MaterialTheme.typography.titleSmall
)

@Composable
fun SignalRow(
    title: String,
    subtitle: String? = null,
    icon: ImageVector,
    onClick: (() -> Unit)? = null,
    accent: Boolean = false,
    trailing: (@Composable () -> Unit)? = null
) {
    val scheme = MaterialTheme.colorScheme
    // The clickable modifier comes before heightIn and padding, so the whole padded area of at
    // least 78dp is the touch target.
    Row(
        Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(role = Role.Button, onClick = onClick) else Modifier)
            .heightIn(min = 78.dp)
            .padding(vertical = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            icon,
            null,
            Modifier.size(26.dp),
            tint = if (accent) scheme.primary else scheme.onSurface
        )

        // Weight 1f gives the text all remaining width, which pushes any trailing content or
        // chevron to the end edge.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            if (subtitle != null) {
                Text(
                    subtitle,
                    color = scheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }

        // A trailing slot wins over the chevron, and the chevron only marks tappable rows; with
        // neither, the row ends at its text.
        if (trailing != null) {
            trailing()
        } else if (onClick != null) {
            Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null, tint = scheme.onSurfaceVariant)
        }
    }
    // The divider is emitted after the Row rather than inside it, so it sits outside the clickable
    // area and takes the width the caller's layout gives it.
    HorizontalDivider(color = scheme.outlineVariant.copy(alpha = 0.65f))
}

@Composable
fun SignalConnectButton(
    label: String,
    busy: Boolean,
    connected: Boolean,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    val scheme = MaterialTheme.colorScheme
    // The orbit only spins while a connection attempt is in progress.
    val rotation = if (busy) {
        // The transition only exists in composition while busy is true. When busy clears, the
        // angle drops to 0, and the next busy spell restarts from 0.
        val orbit by rememberInfiniteTransition("connection").animateFloat(
            0f,
            360f,
            infiniteRepeatable(tween(2_600, easing = LinearEasing)),
            label = "orbit"
        )
        orbit
    } else {
        0f
    }
    Box(
        modifier.clip(CircleShape)
            .clickable(enabled = enabled, onClickLabel = label, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Canvas(
            Modifier.fillMaxSize(),
            onDraw = remember(scheme, connected, busy, rotation) {
                {
                    val inset = 16.dp.toPx()
                    // For a 200dp square at density 1, radius = (200 - 32) / 2 = 84; in a 200x240
                    // box, topLeft is (16, 36), which centres the arc bounds.
                    val radius = (size.minDimension - inset * 2) / 2
                    val topLeft = Offset((size.width - radius * 2) / 2, (size.height - radius * 2) / 2)
                    val arcSize = Size(radius * 2, radius * 2)
                    // All three strokes share one radius, and the widest is the faintest, so the
                    // overlapping alphas build a glow that is strongest along the ring line.
                    listOf(22.dp to 0.018f, 14.dp to 0.035f, 8.dp to 0.07f).forEach { (strokeWidth, alpha) ->
                        drawCircle(
                            color = scheme.primary.copy(alpha = alpha),
                            radius = radius,
                            style = Stroke(width = strokeWidth.toPx())
                        )
                    }
                    // Busy takes priority over connected, so a reconnect attempt shows the
                    // spinning arcs instead of the solid ring.
                    if (connected && !busy) {
                        drawCircle(scheme.primary, radius, style = Stroke(2.dp.toPx()))
                    } else {
                        val pivot = center
                        val layerSize = drawContext.size
                        // Save and restore confine the rotation to the arcs; the finally block
                        // undoes it even if drawing throws, and it also puts back the saved size.
                        drawContext.canvas.save()
                        try {
                            // The rotation pivots on the canvas centre.
                            drawContext.transform.rotate(rotation, pivot)
                            // With no centre given, the sweep is centred on the drawing area, and
                            // alternating faint and full stops give two bright peaks around the
                            // circle.
                            val brush = Brush.sweepGradient(
                                listOf(
                                    scheme.primary.copy(alpha = 0.1f),
                                    scheme.primary,
                                    scheme.primary.copy(alpha = 0.1f),
                                    scheme.primary,
                                    scheme.primary.copy(alpha = 0.1f)
                                )
                            )
                            // Two 174 degree arcs, starting at the top and at the bottom, leave
                            // two 6 degree gaps that the round caps partly close.
                            drawArc(brush, -90f, 174f, false, topLeft, arcSize, style = Stroke(2.dp.toPx(), cap = StrokeCap.Round))
                            drawArc(brush, 90f, 174f, false, topLeft, arcSize, style = Stroke(2.dp.toPx(), cap = StrokeCap.Round))
                        } finally {
                            drawContext.canvas.restore()
                            drawContext.size = layerSize
                        }
                    }
                }
            }
        )
        // The 28dp padding keeps the icon and label inside the ring, which is inset only 16dp.
        Column(Modifier.padding(28.dp), verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(
                Icons.Outlined.PowerSettingsNew,
                null,
                Modifier.size(46.dp),
                tint = scheme.onBackground
            )
            // The same label serves as the visible text and as the accessibility click label.
            Text(label, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleLarge, textAlign = TextAlign.Center)
        }
    }
}
