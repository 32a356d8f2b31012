package com.garsario.work

import android.app.Notification
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import com.garsario.core.FileLog

private const val TAG = "Worker"

/**
 * يبني [ForegroundInfo] مع تمرير [ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC] على أندرويد 10+.
 */
fun dataSyncForeground(id: Int, notif: Notification): ForegroundInfo =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // From Android 10 the data-sync type is passed with the notification; older versions have
        // no type parameter, so the two-argument constructor is used.
        ForegroundInfo(id, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    } else {
        ForegroundInfo(id, notif)
    }

/**
 * طلب الأمام بلا كسر العمل — يُحوّل فشل [CoroutineWorker.setForeground] إلى
 * سجلّ بدلاً من إسقاط المهمة.
 */
suspend fun CoroutineWorker.safeSetForeground(info: ForegroundInfo) {
    // Any failure is only logged, so the work keeps running without foreground status instead of
    // ending.
    runCatching { setForeground(info) }
        .onFailure { FileLog.e(TAG, "setForeground فشل — يُكمل بدون مقدمة", it) }
}
