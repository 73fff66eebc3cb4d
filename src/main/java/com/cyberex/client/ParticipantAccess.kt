/*
 * Carries the access state reported by the server and turns status and failure keys into Russian
 * user messages, while vkConnectionStatus picks one connection label from a set of state flags.
 */
package com.cyberex.client

data class ParticipantAccess(
    val status: String,
    val expires: Long,
    val used: Long,
    val quota: Long,
    val remaining: Long?,
    val resetAt: Long,
    val up: Long,
    val down: Long
) {
    /**
     * Only the three listed statuses give a message; any other status yields null.
     */
    val restriction: String?
        get() = when (status) {
            "expired" -> "Срок доступа закончился. Обратитесь к администратору."
            "disabled" -> "Доступ отключён администратором."
            "quota_exhausted" -> "Месячная квота закончилась. Дождитесь сброса или обратитесь к администратору."
            else -> null
        }
}

/**
 * Several failure keys share one message; unknown keys return null.
 */
internal fun connectionFailureMessage(key: String): String? = when (key) {
    "vk_auto_calls_error", "vk_token_error" -> "Не удалось подключить мобильную сеть. Обновите конфигурацию."
    "service_start_error", "tun_vpn_error", "critical_start_error", "binary_error" -> "Не удалось запустить VPN. Повторите подключение; подробности — в диагностике."
    "hash_error" -> "Нет конфигурации мобильной сети. Обновите её в настройках."
    "password_error" -> "Не указан пароль доступа. Добавьте личную ссылку."
    "foreground_request_error" -> "Android не разрешил запуск VPN. Проверьте разрешения и ограничения батареи."
    else -> null
}

internal fun vkConnectionStatus(
    running: Boolean,
    starting: Boolean,
    stopping: Boolean,
    ready: Boolean,
    paused: Boolean,
    cooldown: Boolean,
    issue: Boolean,
): String = when {
    // Branches are checked in order, so stopping overrides every other flag and paused overrides
    // running.
    stopping -> "Отключаем VPN…"
    paused -> "Пауза: подключён Wi-Fi"
    running && ready -> "Подключено"
    // Reached only when running and ready are not both set: running=true, ready=false, issue=true
    // shows the unconfirmed label rather than the establishing one.
    issue -> "Подключение не подтверждено"
    running -> "Устанавливаем связь с сервером…"
    starting -> "Подготавливаем подключение…"
    cooldown -> "Завершаем предыдущую попытку…"
    else -> "Отключено"
}
