package com.garsario.work

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.garsario.MainActivity
import com.garsario.R
import com.garsario.ui.navigation.Routes

/** Notification channels and builders shared by the workers and the background tasks. */
object Notifications {

    /** Creates the channels for ongoing work ("processing") and finished work ("completion"); repeat calls are no-ops. */
    fun ensureChannel(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(
            NotificationChannel("processing", context.getString(R.string.notif_channel_name), NotificationManager.IMPORTANCE_LOW),
        )
        nm.createNotificationChannel(
            NotificationChannel("completion", context.getString(R.string.notif_done_channel), NotificationManager.IMPORTANCE_DEFAULT),
        )
    }

    /** Ongoing notification of a processing job; a total of 0 shows an indeterminate bar. */
    fun build(context: Context, title: String, current: Int, total: Int): Notification =
        NotificationCompat.Builder(context, "processing")
            .setContentTitle(title)
            .setContentText(if (total > 0) "$current / $total" else null)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setProgress(total, current, total == 0)
            .setContentIntent(MainActivity.openIntent(context))
            .build()

    /** Completion notice of job [jobId] with its report; a tap opens the job's log. */
    fun notifyComplete(context: Context, jobId: Long, title: String, completed: Int, total: Int, failed: Int, report: String) {
        ensureChannel(context)
        // Ids from 100000 stay clear of the workers' and background tasks' fixed ids.
        val id = 100_000 + (jobId % 100_000).toInt()
        val heading = context.getString(if (failed > 0) R.string.notif_done_with_errors else R.string.notif_done_ok)
        val n = NotificationCompat.Builder(context, "completion")
            .setContentTitle("$heading: $title")
            .setContentText("$completed / $total · $report")
            .setStyle(NotificationCompat.BigTextStyle().bigText("$completed / $total\n$report"))
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setAutoCancel(true)
            .setContentIntent(MainActivity.openIntent(context, Routes.log(jobId), id))
            .build()
        runCatching { NotificationManagerCompat.from(context).notify(id, n) }
    }
}
