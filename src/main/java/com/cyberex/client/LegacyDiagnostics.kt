/*
 * Turns raw connection errors into short Russian hints for users and strips sensitive data from
 * diagnostic text. explain checks keywords in a fixed order, and the first match wins. For
 * example, a message containing both "token" and "timeout" gets the VK authorization hint. redact
 * first replaces the caller's exact secrets, then runs regex passes over the text.
 */
package com.cyberex.client

object LegacyDiagnostics {
    fun explain(message: String): String = when {
        message.contains("device_mismatch", true) || message.contains("другому устройству", true) -> "Пароль привязан к другому приложению. Сбросьте привязку в панели сервера."
        message.contains("wrong_password", true) || message.contains("неверный пароль", true) -> "Сервер отклонил пароль. Проверьте пароль туннеля в настройках."
        message.contains("token", true) || message.contains("токен", true) -> "Проверьте авторизацию VK в настройках подключения."
        message.contains("timeout", true) || message.contains("timed out", true) -> "Нет ответа по сети. Проверьте интернет и попробуйте подключиться снова."
        message.contains("refused", true) -> "Соединение отклонено. Проверьте адрес и работу сервера."
        else -> "Подключение прервалось. Подробности доступны в диагностике."
    }

    // Longest secrets first, so a secret containing another one is hidden whole.
    fun redact(text: String, secrets: List<String> = emptyList()): String {
        var v = text
        secrets.filter { it.isNotBlank() }.sortedByDescending { it.length }
            .forEach { v = v.replace(it, "[скрыто]") }
        v = v.replace(Regex("(?is)-----BEGIN [^-]*PRIVATE KEY-----.*?-----END [^-]*PRIVATE KEY-----"), "[ключ скрыт]")
        v = v.replace(Regex("(?i)(?:https?|csqtt|vless)://[^\\s<>]+"), "[ссылка скрыта]")
        v = v.replace(Regex("(?i)[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}"), "[UUID скрыт]")
        // With (?m), $ matches at each line end, so only the rest of that header line is replaced.
        v = v.replace(Regex("(?im)(authorization|cookie|set-cookie)\\s*[:=].*$"), "$1: [скрыто]")
        // Group 1 keeps the key and separator, so "password: abc" becomes "password: [скрыто]".
        v = v.replace(Regex("(?i)((?:access_token|token|password|pass|secret|session_key|device_id|device|hash)[\"']?\\s*[=:]\\s*)[^\\s,;]+"), "$1[скрыто]")
        // Runs last and catches any remaining run of 24 or more word characters. Earlier
        // placeholders contain brackets and Cyrillic letters, so this pattern never matches them.
        return v.replace(Regex("[A-Za-z0-9_-]{24,}"), "[идентификатор скрыт]")
    }
}
