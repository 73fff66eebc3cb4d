package com.cyberex.client.ui

import androidx.compose.material3.SnackbarHostState

/**
 * Behaves like showInstallMessage: suspends until the snackbar is dismissed.
 */
suspend fun showDeployMessage(state: SnackbarHostState, message: String) {
    state.showSnackbar(message)
}
