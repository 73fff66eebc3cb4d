/*
 * Saves the Cyberex link text after a 300 ms pause.
 */
package com.cyberex.client.ui

import androidx.compose.runtime.MutableState
import com.cyberex.client.SettingsStore
import kotlinx.coroutines.delay

internal suspend fun saveCyberexLinkAfterDelay(settingsStore: SettingsStore, linkText: MutableState<String>) {
    // The value is read after the wait, so the newest edit is saved; cancellation during the wait
    // skips saving.
    delay(300)
    settingsStore.saveCyberexLink(linkText.value)
}
