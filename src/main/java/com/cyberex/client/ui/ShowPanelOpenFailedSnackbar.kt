/*
 * Shows a fixed snackbar saying the panel failed to open, suspending until dismissed.
 */
package com.cyberex.client.ui

import androidx.compose.material3.SnackbarHostState

suspend fun showPanelOpenFailedSnackbar(state: SnackbarHostState) {
    state.showSnackbar("Не удалось открыть панель управления")
}
