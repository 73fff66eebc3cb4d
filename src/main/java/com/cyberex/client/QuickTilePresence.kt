/*
 * Mirrors the "added" flag in the quick_tile preferences into an observable flow: refresh reloads
 * it, and set saves and publishes it.
 */
package com.cyberex.client

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow

internal object QuickTilePresence {
    val added = MutableStateFlow(false)

    fun refresh(c: Context) {
        added.value = c.getSharedPreferences("quick_tile", Context.MODE_PRIVATE)
            .getBoolean("added", false)
    }

    fun set(c: Context, value: Boolean) {
        c.getSharedPreferences("quick_tile", Context.MODE_PRIVATE)
            .edit().putBoolean("added", value).apply()
        added.value = value
    }
}
