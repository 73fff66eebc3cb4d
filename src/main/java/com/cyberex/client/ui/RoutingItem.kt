/*
 * Shows one routing domain, chosen by index from a list, as a full-width text row.
 */
package com.cyberex.client.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.RoutingItem(items: List<String>, index: Int) {
    // Index must lie within items, since an index out of range throws.
    val domain = items[index]
    // The 8 dp vertical padding spaces rows apart in the lazy list.
    Text(
        text = domain,
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        style = MaterialTheme.typography.bodyMedium
    )
}
