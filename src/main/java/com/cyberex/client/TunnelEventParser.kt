package com.cyberex.client

/**
 * Reads one stdout line of the tunnel client. Keyword lines carry events (TUNCONF:<ip>:<dns>,
 * CREDS:<hash>, VKDC:<address>, ESTABLISHED, WORKERS:<n>, CAPTCHA:<mode>:<session>:<redirect uri>,
 * CALL_UNAVAILABLE:<hash>, SERVER:RESTART, FATAL:<message>); any other line is a log line, tagged
 * "[LEVEL] text" with a [LogLevel] name or untagged.
 */
internal object TunnelEventParser {
    sealed interface Event {
        data class TunnelConfig(val config: String) : Event
        data class CredentialsReceived(val hash: String) : Event
        data class VkDcSeen(val address: String) : Event
        data object Established : Event
        data class Workers(val count: Int) : Event
        data class CaptchaRequest(val mode: String, val redirectUri: String, val sessionToken: String) : Event
        data class CaptchaRateLimit(val message: String) : Event
        data class CallUnavailable(val hash: String) : Event
        data object ServerRestart : Event
        data class Fatal(val message: String) : Event
        data class Log(val level: LogLevel, val message: String) : Event
    }

    private val tagged = Regex("""\[([A-Z]+)]\s*(.*)""")

    /** Null for a blank line and for a keyword line whose payload is missing or malformed. */
    fun parse(line: String): Event? {
        val text = line.trim()
        if (text.isEmpty()) return null
        val keyword = text.substringBefore(':')
        val payload = text.substringAfter(':', "").trim()
        return when (keyword) {
            "TUNCONF" -> if (payload.isEmpty()) null else Event.TunnelConfig(text)
            "CREDS" -> payload.ifEmpty { null }?.let(Event::CredentialsReceived)
            "VKDC" -> payload.ifEmpty { null }?.let(Event::VkDcSeen)
            "ESTABLISHED" -> Event.Established
            "WORKERS" -> payload.toIntOrNull()?.takeIf { it >= 0 }?.let(Event::Workers)
            "CAPTCHA" -> payload.split(':', limit = 3).takeIf { parts -> parts.size == 3 && parts.none { it.isBlank() } }
                ?.let { (mode, session, uri) -> Event.CaptchaRequest(mode, uri, session) }
            "CALL_UNAVAILABLE" -> payload.ifEmpty { null }?.let(Event::CallUnavailable)
            "SERVER" -> if (payload == "RESTART") Event.ServerRestart else null
            "FATAL" -> if (payload.isEmpty()) null else message(payload) { Event.Fatal(it) }
            else -> {
                val match = tagged.matchEntire(text)
                val level = LogLevel.entries.firstOrNull { it.name == match?.groupValues?.get(1) }
                if (level != null) message(match!!.groupValues[2]) { Event.Log(level, it) }
                else message(text) { Event.Log(LogLevel.LOG, it) }
            }
        }
    }

    /** Any message that reports the captcha rate limit becomes that event. */
    private fun message(text: String, otherwise: (String) -> Event): Event =
        if (isCaptchaRateLimit(text)) Event.CaptchaRateLimit(text) else otherwise(text)
}
