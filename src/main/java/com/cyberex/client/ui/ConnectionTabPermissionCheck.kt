/*
 * Checks a connection can start and reports progress and errors through Compose state the caller
 * owns. Early returns, caught exceptions and normal completion all pass through finally, so
 * checking is reset on every path.
 */
package com.cyberex.client.ui

import android.content.Context
import android.content.Intent
import android.net.VpnService
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import com.cyberex.client.AwgProfile
import com.cyberex.client.ConnectionMode
import java.util.concurrent.CancellationException

// Picks the network mode, makes sure it is configured, then asks for VPN permission or starts the connection.
internal suspend fun connectionTabPermissionCheck(
    context: Context,
    onOpenSettings: (Int) -> Unit,
    permission: ManagedActivityResultLauncher<Intent, ActivityResult>,
    checking: MutableState<Boolean>,
    network: MutableState<String?>,
    error: MutableState<String?>,
    permissionMode: MutableState<String?>,
) {
    // Set first so the busy state covers the whole check.
    checking.value = true
    try {
        network.value = ConnectionMode.networkChoice(context)
        if (network.value == null) {
            error.value = "Нет сети. Подключитесь к Wi-Fi или мобильному интернету."
            return
        }
        // Not null here because the null case has already returned.
        val mode = network.value!!
        // An "awg" mode needs a saved AwgProfile. Any other mode needs a vkIntent. If either is
        // missing, settings are opened with 6 and nothing starts.
        if (mode == "awg") {
            if (AwgProfile.saved(context) == null) {
                onOpenSettings(6)
                return
            }
        } else if (ConnectionMode.vkIntent(context) == null) {
            onOpenSettings(6)
            return
        }
        permissionMode.value = mode
        // VpnService.prepare returns an Intent when the user must still grant VPN consent. It
        // returns null when consent is already given, and then the connection starts at once.
        VpnService.prepare(context)?.let { permission.launch(it) } ?: startConnection(context, { error.value = it }, mode)
    } catch (e: CancellationException) {
        // Rethrown so that cancelling the coroutine is not shown as a failed check.
        throw e
    } catch (_: Exception) {
        error.value = "Не удалось проверить доступ. Откройте настройки подключения."
    } finally {
        checking.value = false
    }
}
