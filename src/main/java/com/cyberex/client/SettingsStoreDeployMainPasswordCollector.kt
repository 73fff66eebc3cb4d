package com.cyberex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SettingsStoreDeployMainPasswordCollector(
    private val collector: FlowCollector<String>,
    private val store: SettingsStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Profile 0 is used when no active profile is stored.
        val profileIndex = value[SettingsStore.ACTIVE_PROFILE] ?: 0
        // The encrypted and plain keys are both passed, resolved against the same profile index.
        collector.emit(
            store.readSecret(
                value,
                SettingsStore.DEPLOY_MAIN_PASSWORD_ENCRYPTED,
                SettingsStore.DEPLOY_MAIN_PASSWORD,
                profileIndex,
            )
        )
    }
}
