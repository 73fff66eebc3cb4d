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
     * User-facing message for blocking statuses; null for any other status, including unrecognised
     * ones.
     */
    val restriction: String?
        get() = when (status) {
            "expired" -> "Срок доступа закончился. Обратитесь к администратору."
            "disabled" -> "Доступ отключён администратором."
            "quota_exhausted" -> "Месячная квота закончилась. Дождитесь сброса или обратитесь к администратору."
            else -> null
        }
}
