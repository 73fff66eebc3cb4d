package com.cyberex.client

/**
 * Warnings about the participant's access. Each key includes the expiry or reset time, so a new
 * date produces a new warning.
 */
internal fun accessWarnings(access: ParticipantAccess, nowSeconds: Long): List<Pair<String, String>> {
    val out = mutableListOf<Pair<String, String>>()
    if (access.expires > 0) {
        val remaining = access.expires - nowSeconds
        // Warns only while expiry is 1 to 259,200 seconds ahead; a passed expiry is left to the
        // status check.
        if (remaining in 1..(3L * 24 * 60 * 60)) {
            out += "expiry:${access.expires}" to
                "Доступ Без помех закончится в ближайшие три дня. Свяжитесь с администратором."
        }
    }
    if (access.status == "expired") {
        out += "expired:${access.expires}" to "Срок доступа Без помех закончился."
    }
    // Integer division: a quota of 25 gives a threshold of 2 remaining.
    if (access.quota > 0 && access.remaining != null && access.remaining <= access.quota / 10) {
        out += "quota:${access.resetAt}" to if (access.remaining == 0L) {
            "Месячная квота Без помех закончилась."
        } else {
            "Осталось не более 10% месячной квоты Без помех."
        }
    }
    return out
}
