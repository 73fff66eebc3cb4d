/*
 * Shows a fixed snackbar asking for the server IP and suspends until it is dismissed.
 */
package com.cyberex.client.ui

import androidx.compose.material3.SnackbarHostState

suspend fun showNeedServerIpSnackbar(state: SnackbarHostState) {
    state.showSnackbar("Сначала укажите IP сервера")
}
