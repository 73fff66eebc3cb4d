package com.cyberex.client.ui

import androidx.compose.material3.SnackbarHostState

/**
 * Behaves like showDeployMessage: suspends until the snackbar is dismissed.
 */
suspend fun showDeployMessage2(state: SnackbarHostState, message: String) {
    state.showSnackbar(message)
}
