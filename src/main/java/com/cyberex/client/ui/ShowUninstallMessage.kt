/*
 * Shows the given message in a snackbar, suspending until it is dismissed.
 */
package com.cyberex.client.ui

import androidx.compose.material3.SnackbarHostState

suspend fun showUninstallMessage(state: SnackbarHostState, message: String) {
    state.showSnackbar(message)
}
