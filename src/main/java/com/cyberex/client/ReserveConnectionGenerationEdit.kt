/*
 * DataStore edit that reserves a tunnel generation id, saves it as the connection generation and
 * returns it through the shared LongRef.
 */
package com.cyberex.client

import androidx.datastore.preferences.core.MutablePreferences
import kotlin.jvm.internal.Ref

internal class ReserveConnectionGenerationEdit(
    private val reserved: Ref.LongRef,
    private val nowSeconds: Long,
    private val proposed: Long,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // Negative time and proposed values are clamped to 0, and a missing stored generation
        // counts as 0, before reserveTunnelGenerationId picks the id.
        reserved.element = reserveTunnelGenerationId(
            nowSeconds.coerceAtLeast(0L),
            proposed.coerceAtLeast(0L),
            preferences[SettingsStore.CONNECTION_GENERATION] ?: 0L,
        )
        preferences[SettingsStore.CONNECTION_GENERATION] = reserved.element
    }
}
