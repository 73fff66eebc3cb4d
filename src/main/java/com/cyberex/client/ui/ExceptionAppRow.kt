/*
 * Draws one selectable row of an app list: the app icon or a fallback, the name and package on two
 * ellipsized lines, and a checkbox that mirrors checked. The whole row is the toggle target and
 * reports the flipped value through onCheckedChange.
 */
package com.cyberex.client.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Android
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.cyberex.client.ui.design.CyberexSizes
import com.cyberex.client.ui.design.CyberexSpacing

/** An installed app with its icon, name, package and a checkbox; tapping the row toggles it. */
@Composable
fun ExceptionAppRow(app: AppItem, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // toggleable passes the inverse of checked to onCheckedChange and gives the row the checkbox
    // role. The minimum height keeps short rows at touch-target size.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = CyberexSizes.MinimumTouchTarget)
            .toggleable(value = checked, role = Role.Checkbox, onValueChange = onCheckedChange)
            .padding(vertical = CyberexSpacing.Xxs),
        horizontalArrangement = Arrangement.spacedBy(CyberexSpacing.Sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Copied to a local val so the null check can smart-cast it.
        val icon = app.icon
        if (icon != null) {
            Image(icon, null, Modifier.size(40.dp))
        } else {
            Icon(Icons.Outlined.Android, null, Modifier.size(40.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // weight(1f) gives the text column the width left after the icon and the checkbox, so long
        // names ellipsize instead of pushing the checkbox out.
        Column(Modifier.weight(1f)) {
            Text(app.name, style = MaterialTheme.typography.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                app.packageName,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // A null onCheckedChange leaves clicks to the row, so the box does not form a second,
        // separate toggle target.
        Checkbox(checked = checked, onCheckedChange = null)
    }
}
