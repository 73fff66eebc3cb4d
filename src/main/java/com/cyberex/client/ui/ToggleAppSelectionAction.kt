/*
 * Toggles one app in the selected-package set and schedules a debounced save. The action updates
 * the UI state first, then hands the new set to persistSelection. That call records the set as
 * last saved, cancels any earlier pending job, and launches a new one on the given scope that
 * writes through SaveExcludedAppsTask.
 */
package com.cyberex.client.ui

import androidx.compose.runtime.MutableState

import com.cyberex.client.SettingsStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private class ToggleAppSelectionAction(
    private val isSelected: Boolean,
    private val app: AppItem,
    private val selectedPackages: MutableState<Set<String>>,
    private val scope: CoroutineScope,
    private val lastSavedSelection: MutableState<Set<String>>,
    private val saveJob: MutableState<Job?>,
    private val settingsStore: SettingsStore,
) : () -> Unit {
    /**
     * isSelected is fixed when the action is built: true removes the package and false adds it, so
     * adding a package that is already present leaves the set unchanged.
     */
    override fun invoke() {
        val newSelection =
            if (isSelected) {
                selectedPackages.value - app.packageName
            } else {
                selectedPackages.value + app.packageName
            }
        selectedPackages.value = newSelection
        persistSelection(
            scope = scope,
            lastSavedSelection = lastSavedSelection,
            saveJob = saveJob,
            settingsStore = settingsStore,
            value = newSelection,
        )
    }
}

/**
 * Debounced save, as in ExceptionsTab: each call cancels the pending write, so a burst of toggles
 * within 250 ms gives one save and one VPN reload.
 */
internal fun persistSelection(
    scope: CoroutineScope,
    lastSavedSelection: MutableState<Set<String>>,
    saveJob: MutableState<Job?>,
    settingsStore: SettingsStore,
    value: Set<String>,
) {
    // Set before the delay, so it holds the newest requested set even while its write is still
    // waiting or gets cancelled.
    lastSavedSelection.value = value
    saveJob.value?.cancel()
    saveJob.value = scope.launch {
        delay(250)
        SaveExcludedAppsTask(settingsStore, value).run()
    }
}
