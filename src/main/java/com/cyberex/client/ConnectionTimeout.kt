/*
 * Waits 45 seconds when the budget is active, then reports a timeout issue unless another issue is
 * already set.
 */
package com.cyberex.client

import kotlinx.coroutines.delay

internal suspend fun watchConnectionTimeout(budgetActive: Boolean) {
    if (!budgetActive) return
    delay(45_000)
    if (TunnelManager.connectionIssue.value == null) {
        TunnelManager.connectionIssue.value = "За 45 секунд туннель не подтвердил подключение. Возможны ограничения сети, ошибка доступа или недоступность сервера. Можно отменить попытку и проверить настройки."
    }
}
