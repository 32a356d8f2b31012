package com.garsario.work

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.garsario.MainActivity
import com.garsario.R
import com.garsario.ui.navigation.Routes
import java.util.concurrent.atomic.AtomicInteger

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

    private val nextDownloadId = AtomicInteger((System.currentTimeMillis() / 1000 % 50_000).toInt())

    /** A notification id no other download of this run has: [base] plus a running number from 1000 up. */
    fun freshDownloadNotifId(base: Int = 200_000): Int = base + 1000 + nextDownloadId.incrementAndGet() % 50_000

    /** Ongoing notification of a download at [percent], with Pause and Cancel handled by DownloadActionReceiver. */
    fun buildDownload(context: Context, title: String, percent: Int, notifId: Int, workerId: String): Notification {
        ensureChannel(context)
        fun action(action: String, label: Int, code: Int) = NotificationCompat.Action(0, context.getString(label),
            PendingIntent.getBroadcast(context, notifId * 2 + code, Intent(context, DownloadActionReceiver::class.java)
                .setAction(action)
                .putExtra(DownloadActionReceiver.EXTRA_WORKER_ID, workerId)
                .putExtra(DownloadActionReceiver.EXTRA_NOTIF_ID, notifId),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        return NotificationCompat.Builder(context, "processing")
            .setContentTitle(title)
            .setContentText("$percent%")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setProgress(100, percent, false)
            .setContentIntent(MainActivity.openIntent(context))
            .addAction(action(DownloadActionReceiver.ACTION_PAUSE, R.string.pause_job, 0))
            .addAction(action(DownloadActionReceiver.ACTION_CANCEL, R.string.cancel, 1))
            .build()
    }
}
