package com.cyberex.client.ui

import androidx.compose.material3.SnackbarHostState

/**
 * Shown verbatim; the call returns only after the snackbar closes.
 */
suspend fun showInstallMessage(state: SnackbarHostState, message: String) {
    state.showSnackbar(message)
}
