/*
 * Orders AppItem entries by lowercase name, so "apple" sorts before "Banana" instead of after it.
 */
package com.cyberex.client.ui

import java.util.Comparator

import kotlin.comparisons.compareValues

internal class AppItemNameComparator : Comparator<AppItem> {
    override fun compare(
        o1: AppItem,
        o2: AppItem,
    ): Int = compareValues(o1.name.lowercase(), o2.name.lowercase())
}
