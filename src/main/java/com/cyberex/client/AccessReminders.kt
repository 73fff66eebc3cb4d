/*
 * Schedules the periodic AccessReminderService job and turns a ParticipantAccess into user
 * notifications. Each warning from accessWarnings is shown at most once per identity and warning
 * kind, and the last shown level is recorded in private SharedPreferences. The identity is hashed
 * with SHA-256 before use, so the raw "host:password" string never becomes a preference key.
 * Notifications open MainActivity.
 */
package com.cyberex.client

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import java.security.MessageDigest

internal object AccessReminders {
    /**
     * Serves both as the scheduler job id and as the PendingIntent request code.
     */
    private const val JOB = 4012

    fun schedule(context: Context) {
        val scheduler = context.getSystemService(JobScheduler::class.java)
        // Leaves an already pending job untouched, so repeated calls do not restart its period.
        if (scheduler.getPendingJob(JOB) != null) return
        scheduler.schedule(
            JobInfo.Builder(JOB, ComponentName(context, AccessReminderService::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(6 * 60 * 60 * 1000L, 60 * 60 * 1000L)
                .setPersisted(true)
                .build()
        )
    }

    fun notify(context: Context, identity: String, access: ParticipantAccess) {
        val manager = context.getSystemService(NotificationManager::class.java)
        // Nothing is shown or recorded while notifications are blocked, so warnings stay pending
        // for a later run.
        if (!manager.areNotificationsEnabled()) return
        val channelId = "access_reminders"
        manager.createNotificationChannel(
            NotificationChannel(channelId, "Срок доступа и квота", NotificationManager.IMPORTANCE_DEFAULT)
        )
        // If the user has switched this channel off, warnings are skipped and not marked as shown.
        if (manager.getNotificationChannel(channelId)?.importance == NotificationManager.IMPORTANCE_NONE) return
        val prefs = context.getSharedPreferences("access_reminders", Context.MODE_PRIVATE)
        val keyBase = MessageDigest.getInstance("SHA-256").digest(identity.toByteArray())
            .joinToString("") { "%02x".format(it) }
        val open = PendingIntent.getActivity(
            context,
            JOB,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Warning times are computed from the current time in whole seconds.
        accessWarnings(access, System.currentTimeMillis() / 1000).forEach { (levelKey, text) ->
            // The last warning shown is remembered per identity and warning kind, so it is not repeated.
            val key = "$keyBase:${levelKey.substringBefore(':')}"
            if (prefs.getString(key, null) == levelKey) return@forEach
            try {
                manager.notify(
                    key.hashCode(),
                    Notification.Builder(context, channelId)
                        .setSmallIcon(R.drawable.ic_stat_c)
                        .setContentTitle("Без помех")
                        .setContentText(text)
                        .setStyle(Notification.BigTextStyle().bigText(text))
                        .setContentIntent(open)
                        .setAutoCancel(true)
                        .setVisibility(Notification.VISIBILITY_PRIVATE)
                        .build()
                )
                // The level is recorded only after notify succeeds; a SecurityException leaves it
                // unrecorded, so it is retried next run.
                prefs.edit().putString(key, levelKey).apply()
            } catch (_: SecurityException) {}
        }
    }
}
