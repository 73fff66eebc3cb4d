/*
 * Wraps requestTurnTransport as a (String) -> Unit, so a transport selector receives one callback
 * that already carries the transport state, the TCP risk-dialog states, the scope and the store.
 */
package com.cyberex.client.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.cyberex.client.SettingsStore
import kotlinx.coroutines.CoroutineScope

internal class RequestTurnTransportFunction(
    private val turnTransport: MutableState<String>,
    private val tcpTransportRiskAcknowledged: State<Boolean>,
    private val scope: CoroutineScope,
    private val settingsStore: SettingsStore,
    private val pendingTcpTransportSelection: MutableState<(() -> Unit)?>,
    private val showTcpTransportRiskDialog: MutableState<Boolean>
) : (String) -> Unit {
    /**
     * The holders are passed as references, so each call sees the latest acknowledgement and
     * dialog values rather than those at construction; only the mode string varies per call.
     */
    override fun invoke(mode: String) =
        requestTurnTransport(
            turnTransport = turnTransport,
            tcpTransportRiskAcknowledged = tcpTransportRiskAcknowledged,
            scope = scope,
            settingsStore = settingsStore,
            pendingTcpTransportSelection = pendingTcpTransportSelection,
            showTcpTransportRiskDialog = showTcpTransportRiskDialog,
            mode = mode
        )
}
