package com.cyberex.client

import androidx.datastore.preferences.core.MutablePreferences

/** Persists the extra-workers setting and, when disabled, caps workers per hash at 72. */
internal fun MutablePreferences.saveExtraWorkersEdit(enabled: Boolean) {
    val profile = this[SettingsStore.ACTIVE_PROFILE] ?: 0
    this[SettingsStore.getProfileKey(SettingsStore.EXTRA_WORKERS, profile)] = enabled
    if (!enabled) {
        // An unset value counts as 18, which is under the cap, so nothing is written.
        val workers = this[SettingsStore.getProfileKey(SettingsStore.WORKERS_PER_HASH, profile)] ?: 18
        // Only lowers the value: 96 becomes 72, while 40 stays. Enabling never restores it.
        if (workers > 72) {
            this[SettingsStore.getProfileKey(SettingsStore.WORKERS_PER_HASH, profile)] = 72
        }
    }
}
