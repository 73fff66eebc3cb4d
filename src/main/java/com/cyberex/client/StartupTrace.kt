/*
 * Logs named startup steps at info level, timestamped with milliseconds of elapsed realtime since
 * boot.
 */
package com.cyberex.client

import android.os.SystemClock
import android.util.Log

object StartupTrace {
    fun mark(step: String, epoch: Long? = null) {
        // A null epoch is logged as 0.
        Log.i(
            "LegacyStartup",
            "t=${SystemClock.elapsedRealtime()} step=$step epoch=${epoch ?: 0L}",
        )
    }
}
