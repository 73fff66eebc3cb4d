/*
 * Renders one log entry as a monospace row whose colour comes from the entry's level and whose
 * repeat count shows as a badge. The colour is chosen first. The message then takes all spare
 * width, which keeps the badge at the right edge.
 */
package com.cyberex.client.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.cyberex.client.CYBEREXColors
import com.cyberex.client.LogEntry
import com.cyberex.client.LogLevel
import com.cyberex.client.ui.design.CyberexTheme

/** One terminal line, coloured by its level, with an ×count badge for repeats. */
@Composable
internal fun LogLine(entry: LogEntry) {
    // Branches are tried in order, so an entry with isError set is red even when its level is OK
    // or NET. DBG uses the theme's muted text, which is the terminal text at 60% alpha; any other
    // level uses plain terminal text.
    val color = when {
        entry.isError || entry.level == LogLevel.ERR -> CYBEREXColors.terminalRed
        entry.level == LogLevel.OK -> CYBEREXColors.terminalGreen
        entry.level == LogLevel.NET -> CYBEREXColors.terminalBlue
        entry.level == LogLevel.PING || entry.level == LogLevel.TURN -> CYBEREXColors.terminalCyan
        entry.level == LogLevel.DBG -> CyberexTheme.extendedColors.terminalMuted
        else -> CyberexTheme.extendedColors.terminalText
    }
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            entry.message,
            Modifier.weight(1f),
            color = color,
            fontFamily = FontFamily.Monospace,
            style = MaterialTheme.typography.bodySmall,
        )
        // A count of 1 or less draws no badge, so a single entry looks like plain text; a count of
        // 3 shows ×3.
        if (entry.count > 1) {
            Surface(shape = RoundedCornerShape(6.dp), color = CYBEREXColors.terminalCounter, contentColor = Color.White) {
                Text(
                    "×${entry.count}",
                    Modifier.padding(horizontal = 6.dp, vertical = 1.dp),
                    fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
