/*
 * Imports the media files under a storage access framework document tree into the download history
 * as one-time background work. enqueue keeps read access to the tree, puts its URI in the input
 * data and schedules the work under a unique name. doWork reads that URI and asks to run in the
 * foreground with an indeterminate progress notification. It then imports the files, posts a
 * completion notification with the count and returns that count as output.
 */
package com.garsario.work

import android.app.Notification
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.garsario.MainActivity
import com.garsario.data.history.DownloadHistoryStore

/**
 * مسح المكتبة في الخلفية عبر SAF مع إشعار تقدّم.
 */
class LibraryScanWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        // With no tree URI there is nothing to scan, so the work ends as a failure straight away.
        val treeUriStr = inputData.getString(KEY_URI) ?: return Result.failure()
        val treeUri = Uri.parse(treeUriStr)

        // طلب المقدمة؛ الفشل يُسجَّل ولا يُسقط العمل.
        safeSetForeground(dataSyncForeground(NOTIF_ID, buildProgressNotif()))

        // The count returned here is used twice: in the completion text and in the output data
        // under KEY_COUNT.
        val added = DownloadHistoryStore(applicationContext).importFromSaf(treeUri)
        notifyDone(added)
        return Result.success(workDataOf(KEY_COUNT to added))
    }

    private fun buildProgressNotif(): Notification {
        Notifications.ensureChannel(applicationContext)
        return NotificationCompat.Builder(applicationContext, "processing")
            .setContentTitle("مسح المكتبة")
            .setContentText("جارٍ البحث عن ملفات الوسائط…")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setProgress(0, 0, true)
            .setContentIntent(MainActivity.openIntent(applicationContext))
            .build()
    }

    private fun notifyDone(count: Int) {
        Notifications.ensureChannel(applicationContext)
        // For example, a count of 3 gives the added-files message, while 0 or less gives the
        // no-new-files message.
        val text = if (count > 0) "تم إضافة $count ملف للمكتبة" else "لا توجد ملفات جديدة"
        val n = NotificationCompat.Builder(applicationContext, "completion")
            .setContentTitle("اكتمل مسح المكتبة")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setAutoCancel(true)
            .setContentIntent(MainActivity.openIntent(applicationContext))
            .build()
        // The completion notice uses NOTIF_ID + 1 (5501), so its id differs from the progress
        // notification's 5500; any exception from posting it is swallowed.
        runCatching { NotificationManagerCompat.from(applicationContext).notify(NOTIF_ID + 1, n) }
    }

    companion object {
        const val KEY_URI = "tree_uri"
        const val KEY_COUNT = "added_count"
        const val UNIQUE = "library_scan"
        const val NOTIF_ID = 5500

        fun enqueue(context: Context, treeUri: Uri) {
            // احتفظ بحق الوصول الدائم للشجرة
            runCatching {
                // If this permission cannot be persisted, the failure is ignored and the scan is
                // still enqueued.
                context.contentResolver.takePersistableUriPermission(
                    treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION,
                )
            }
            val w = OneTimeWorkRequestBuilder<LibraryScanWorker>()
                .setInputData(
                    workDataOf(KEY_URI to treeUri.toString())
                )
                .build()
            // With KEEP, a new request is dropped, new tree URI and all, while a library_scan job
            // is still pending or running.
            WorkManager.getInstance(context).enqueueUniqueWork(
                UNIQUE,
                ExistingWorkPolicy.KEEP,
                w,
            )
        }
    }
}
