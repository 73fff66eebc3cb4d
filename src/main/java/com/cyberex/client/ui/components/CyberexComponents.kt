/*
 * Shared building blocks for screens: a centred page frame, a switch row, a segmented
 * single-choice control, and loading and empty placeholders. Spacing and sizes come from
 * CyberexSpacing and CyberexSizes, apart from the 40 dp empty-state icon, and each component
 * accepts a caller's modifier.
 */
package com.cyberex.client.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.cyberex.client.ui.design.CyberexSizes
import com.cyberex.client.ui.design.CyberexSpacing

/**
 * Page frame: centred column capped at ContentMaxWidth with the screen paddings and an optional
 * headline. It does not scroll; children take weight(1f), a LazyColumn or their own scroll.
 */
@Composable
fun CyberexScreen(
    title: String? = null,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The outer Box fills the screen and centres the column at the top, so on wide screens the
    // content stays ContentMaxWidth wide in the middle.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        // The caller's modifier comes first, so it applies outside the width cap and paddings;
        // there is no bottom padding.
        Column(
            modifier
                .fillMaxSize()
                .widthIn(max = CyberexSizes.ContentMaxWidth)
                .padding(
                    start = CyberexSizes.ScreenHorizontalPadding,
                    end = CyberexSizes.ScreenHorizontalPadding,
                    top = CyberexSizes.ScreenTopPadding,
                ),
            verticalArrangement = Arrangement.spacedBy(CyberexSpacing.Md),
        ) {
            if (title != null) {
                // The title is marked as a heading for screen readers.
                Text(title, Modifier.semantics { heading() }, style = MaterialTheme.typography.headlineSmall)
            }
            content()
        }
    }
}

/** A switch row; the whole row toggles. */
@Composable
fun CyberexSettingRow(
    title: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // toggleable makes the whole row one touch target, at least MinimumTouchTarget tall.
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = CyberexSizes.MinimumTouchTarget)
            .toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange),
        horizontalArrangement = Arrangement.spacedBy(CyberexSpacing.Sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        // With onCheckedChange = null the Switch only displays the state; the row handles the
        // toggle, so one tap never fires twice.
        Switch(checked = checked, onCheckedChange = null)
    }
}

/**
 * A row of segmented buttons, one per (value, label) pair. The button whose value equals
 * selectedOption shows as selected, and if none matches, none is selected. A click only reports
 * the value, so the caller must store it for the selection to move.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun <T> CyberexSegmentedControl(
    options: List<Pair<T, String>>,
    selectedOption: T,
    onOptionSelected: (T) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    SingleChoiceSegmentedButtonRow(modifier.fillMaxWidth()) {
        // itemShape(index, size) gives the first and last buttons the rounded outer ends.
        options.forEachIndexed { index, (option, label) ->
            SegmentedButton(
                selected = option == selectedOption,
                onClick = { onOptionSelected(option) },
                shape = SegmentedButtonDefaults.itemShape(index, options.size),
                enabled = enabled,
            ) { Text(label, maxLines = 1) }
        }
    }
}

/**
 * A spinner with a centred caption under it.
 */
@Composable
fun CyberexLoadingState(text: String, modifier: Modifier = Modifier) {
    Column(
        modifier.padding(CyberexSpacing.Md),
        verticalArrangement = Arrangement.spacedBy(CyberexSpacing.Sm),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator()
        Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
    }
}

/**
 * Centred placeholder. The icon and optional description use the secondary colour and the title
 * the main one; without a description, only the icon and title are drawn.
 */
@Composable
fun CyberexEmptyState(
    title: String,
    icon: ImageVector,
    modifier: Modifier = Modifier,
    description: String? = null,
    contentColor: Color = MaterialTheme.colorScheme.onSurface,
    secondaryContentColor: Color = MaterialTheme.colorScheme.onSurfaceVariant,
) {
    Column(
        modifier.padding(CyberexSpacing.Md),
        verticalArrangement = Arrangement.spacedBy(CyberexSpacing.Xs),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, null, Modifier.size(40.dp), tint = secondaryContentColor)
        Text(title, color = contentColor, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        if (description != null) {
            Text(description, color = secondaryContentColor, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
        }
    }
}
