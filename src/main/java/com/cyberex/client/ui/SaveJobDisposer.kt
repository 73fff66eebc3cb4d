/*
 * Cancels the three save jobs held in Compose state when its effect is disposed.
 */
package com.cyberex.client.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

class SaveJobDisposer(
    private val peerSaveJobState: MutableState<Job?>,
    private val linkSaveJobState: MutableState<Job?>,
    private val peerPortSaveJobState: MutableState<Job?>
) : DisposableEffectResult {
    override fun dispose() {
        // Each state is read at dispose time, so the latest stored job is cancelled; null slots
        // are skipped.
        peerSaveJobState.value?.cancel()
        linkSaveJobState.value?.cancel()
        peerPortSaveJobState.value?.cancel()
    }
}
