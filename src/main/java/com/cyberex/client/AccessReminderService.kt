/*
 * Runs a scheduled background check. When link mode is enabled in settings, it parses the stored
 * link, fetches participant access for it and passes the result to AccessReminders.notify under a
 * "host:password" identity. The work runs in a coroutine on the IO dispatcher. The job is reported
 * finished, without a reschedule request, when that coroutine ends on its own.
 */
package com.cyberex.client

import android.app.job.JobParameters
import android.app.job.JobService
import com.cyberex.client.ui.utils.parseCyberexLink
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first

internal class AccessReminderService : JobService() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var work: Job? = null

    override fun onStartJob(params: JobParameters): Boolean {
        work = scope.launch {
            try {
                val store = SettingsStore(applicationContext)
                if (store.cyberexLinkMode.first()) {
                    parseCyberexLink(store.cyberexLink.first())?.let { link ->
                        AccessReminders.notify(applicationContext, "${link.host}:${link.password}", ParticipantAccessApi.fetch(link))
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation from onStopJob must propagate rather than be swallowed by the
                // generic catch below.
                throw e
            } catch (_: Exception) {
            } finally {
                // After onStopJob cancels the coroutine, the system has already stopped the job,
                // so jobFinished is only called on normal completion or failure.
                if (isActive) jobFinished(params, false)
            }
        }
        // True tells the system the work continues asynchronously until jobFinished is called.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        work?.cancel()
        // True asks the system to reschedule a job that was stopped early.
        return true
    }

    /**
     * Cancels any work still running when the service is torn down.
     */
    override fun onDestroy() { scope.cancel(); super.onDestroy() }
}
