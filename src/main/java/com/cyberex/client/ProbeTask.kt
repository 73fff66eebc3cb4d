package com.cyberex.client

import java.net.HttpURLConnection
import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

/**
 * Runs one HTTP probe request against a VK address and resumes the
 * continuation with whether the response code looks like a VK response.
 * Any failure counts as a negative result.
 */
internal class ProbeTask(
    private val connection: HttpURLConnection,
    private val continuation: CancellableContinuation<Boolean>,
) : Runnable {
    override fun run() {
        val answered = try {
            // With redirects off, the first status code is the one judged.
            connection.instanceFollowRedirects = false
            // A connect or read timeout after 3000 ms throws, so a slow host yields false.
            connection.connectTimeout = VK_PROBE_CONNECT_TIMEOUT_MS
            connection.readTimeout = VK_PROBE_READ_TIMEOUT_MS
            connection.useCaches = false
            connection.requestMethod = "GET"
            connection.setRequestProperty("Connection", "close")
            // Asking for only byte 0 means the status matters, not the body.
            connection.setRequestProperty("Range", "bytes=0-0")
            connection.setRequestProperty("Accept-Encoding", "identity")
            connection.setRequestProperty("User-Agent", "Mozilla/5.0")
            isVkProbeHttpResponse(connection.responseCode)
        } catch (_: Exception) {
            false
        } finally {
            // This runs on success and failure alike, so the connection is always released.
            connection.disconnect()
        }
        // If the caller was cancelled meanwhile, the result is dropped rather than resumed.
        if (continuation.isActive) {
            continuation.resume(answered)
        }
    }
}
