/*
 * Cleanup for a Compose disposable effect: it cancels any pending debounced save, and if the
 * current selection differs from the persisted one it passes it, it writes that selection and
 * reloads the VPN through SaveExcludedAppsTask.
 */
package com.cyberex.client.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.cyberex.client.SettingsStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

private class ExceptionsTabDisposable(
    private val persistedSelection: Set<String>,
    private val saveJob: MutableState<Job?>,
    private val selectedPackages: MutableState<Set<String>>,
    private val settingsStore: SettingsStore,
) : DisposableEffectResult {
    override fun dispose() {
        saveJob.value?.cancel()
        val selection = selectedPackages.value
        // Equal sets mean nothing changed, so no write and no VPN reload happen.
        if (selection != persistedSelection) {
            // A new IO scope that is not bound to the composition, so the write can still run
            // after the effect has gone.
            CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                SaveExcludedAppsTask(
                    settingsStore,
                    selection,
                ).run()
            }
        }
    }
}
