/*
 * DataStore edit that keeps the stored connection generation from decreasing and hands the saved
 * value back through the shared LongRef.
 */
package com.cyberex.client

import androidx.datastore.preferences.core.MutablePreferences
import kotlin.jvm.internal.Ref

// Raises CONNECTION_GENERATION to the given generation, never lowering it.
internal class RecordConnectionGenerationEdit(
    private val persisted: Ref.LongRef,
    private val generation: Long,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        val stored = preferences[SettingsStore.CONNECTION_GENERATION] ?: 0L
        // Negative input counts as 0; e.g. stored 7 with generation 5 keeps 7, and the caller
        // reads 7 from persisted.
        persisted.element = maxOf(stored, generation.coerceAtLeast(0))
        preferences[SettingsStore.CONNECTION_GENERATION] = persisted.element
    }
}
