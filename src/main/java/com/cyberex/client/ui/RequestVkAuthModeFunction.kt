/*
 * Turns a chosen VK auth mode into a call to requestVkAuthMode, using the same constructor shape
 * as RequestHashModeFunction so either can be built from one set of auto-JS dialog states.
 */
package com.cyberex.client.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.cyberex.client.SettingsStore
import kotlinx.coroutines.CoroutineScope

/**
 * Adapts requestVkAuthMode to a plain (String) -> Unit by binding the dialog states, scope and store
 * once per instance.
 */
internal class RequestVkAuthModeFunction(
    private val vkAuthMode: MutableState<String>,
    private val autoJsRiskAcknowledged: State<Boolean>,
    private val scope: CoroutineScope,
    private val settingsStore: SettingsStore,
    private val pendingAutoJsSelection: MutableState<(() -> Unit)?>,
    private val showAutoJsRiskDialog: MutableState<Boolean>
) : (String) -> Unit {
    /**
     * The mode string is the only per-call input and everything else comes from the fields, so one
     * instance can serve repeated selections.
     */
    override fun invoke(mode: String) =
        requestVkAuthMode(
            vkAuthMode = vkAuthMode,
            autoJsRiskAcknowledged = autoJsRiskAcknowledged,
            scope = scope,
            settingsStore = settingsStore,
            pendingAutoJsSelection = pendingAutoJsSelection,
            showAutoJsRiskDialog = showAutoJsRiskDialog,
            mode = mode
        )
}
