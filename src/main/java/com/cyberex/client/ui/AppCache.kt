/*
 * Process-wide holder for an AppItem list, null until something stores one.
 */
package com.cyberex.client.ui

internal object AppCache { @Volatile var cachedList: List<AppItem>? = null }
