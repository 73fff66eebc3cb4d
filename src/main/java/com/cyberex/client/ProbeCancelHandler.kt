package com.cyberex.client

import java.net.HttpURLConnection
import java.util.concurrent.Future

/**
 * Cancellation handler for the VK address probe: disconnects the connection
 * and cancels the submitted task.
 */
internal class ProbeCancelHandler(
    private val connection: HttpURLConnection,
    private val task: Future<*>,
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        // Disconnecting first can unblock a read in progress, and cancel(true) interrupts the
        // probe thread as well.
        connection.disconnect()
        task.cancel(true)
    }
}
