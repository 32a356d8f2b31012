package com.garsario.work

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import androidx.work.WorkManager
import com.garsario.GarsaRioApp
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * يستقبل ضغط أزرار **إلغاء / إيقاف مؤقت** في إشعار التحميل، ويُنفّذها على مهمّة WorkManager.
 * «إيقاف مؤقت» (PAUSE) يحفظ السجلّ بحالة `paused` قبل إلغاء المهمّة، و«إلغاء» (CANCEL)
 * يحذف السجلّ ثم يُلغي المهمّة. في الحالتين يُزال إشعار التحميل.
 */
class DownloadActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Without a worker id nothing happens, not even clearing the notification.
        val workerId = intent.getStringExtra(EXTRA_WORKER_ID) ?: return
        // -1 means no notification id was sent, so no notification is cancelled.
        val notifId = intent.getIntExtra(EXTRA_NOTIF_ID, -1)
        val graph = (context.applicationContext as GarsaRioApp).graph
        val wm = WorkManager.getInstance(context)
        CoroutineScope(Dispatchers.IO).launch {
            // Any other action only clears the notification.
            when (intent.action) {
                // Saved before cancelling so the record is already paused when the work stops;
                // with no matching record the work is still cancelled.
                ACTION_PAUSE -> {
                    // حفظ السجلّ بحالة paused قبل إلغاء المهمّة.
                    graph.settings.downloadRecords.first()
                        .firstOrNull { it.uuid == workerId }
                        ?.let { graph.settings.saveDownloadRecord(it.copy(status = "paused")) }
                    wm.cancelWorkById(UUID.fromString(workerId))
                }
                // The record is removed first, leaving nothing to resume.
                ACTION_CANCEL -> {
                    graph.settings.removeDownloadRecord(workerId)
                    wm.cancelWorkById(UUID.fromString(workerId))
                }
            }
            if (notifId >= 0) {
                NotificationManagerCompat.from(context).cancel(notifId)
            }
        }
    }

    companion object {
        const val EXTRA_WORKER_ID = "worker_id"
        const val EXTRA_NOTIF_ID = "notif_id"
        const val ACTION_CANCEL = "com.garsario.CANCEL_DOWNLOAD"
        const val ACTION_PAUSE = "com.garsario.PAUSE_DOWNLOAD"
    }
}
