/*
 * Publishes the captcha pause as whole seconds once a second until it hits zero, then clears the
 * matching captcha issue message.
 */
package com.cyberex.client

import kotlinx.coroutines.delay

internal suspend fun captchaCountdown() {
    while (true) {
        TunnelManager.captchaRetrySeconds.value =
            ((TunnelManager.captchaPauseRemaining() + 999) / 1_000).toInt()
        if (TunnelManager.captchaRetrySeconds.value == 0) break
        delay(1_000)
    }
    if (TunnelManager.connectionIssue.value == "VK временно ограничил попытки капчи. Приложение делает паузу между запросами. Таймер не гарантирует снятия ограничения VK.") {
        TunnelManager.connectionIssue.value = null
    }
}
