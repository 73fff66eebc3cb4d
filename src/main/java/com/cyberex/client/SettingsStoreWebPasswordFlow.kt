package com.cyberex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits the deploy web password of the active profile.
 */
class SettingsStoreWebPasswordFlow(private val flow: Flow<Preferences>, private val store: SettingsStore) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect({ prefs ->
            val profileId = prefs[SettingsStore.ACTIVE_PROFILE] ?: 0
            // Emits once per preferences snapshot, so an unchanged password is emitted again
            // whenever any other setting changes.
            collector.emit(
                store.readSecret(
                    prefs,
                    SettingsStore.DEPLOY_WEB_PASSWORD_ENCRYPTED,
                    SettingsStore.DEPLOY_WEB_PASSWORD,
                    profileId
                )
            )
        })
    }
}
