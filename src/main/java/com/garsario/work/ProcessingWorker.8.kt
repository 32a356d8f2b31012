package com.garsario.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.garsario.R
import com.garsario.core.AppLocale
import com.garsario.core.FileLog
import java.util.Locale

class ProcessingWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    companion object

    /**
     * يُسجّل تقرير الاكتمال ويُظهر الإشعار عند انتهاء المهمة (نجاحاً أو فشلاً)؛ الأخطاء تُسجَّل فقط.
     */
    private suspend fun postCompletion(jobId: Long, title: String) {
        // Any failure here, including a notification error, is only logged and never fails the
        // worker.
        runCatching {
            val job = dao.getJob(jobId) ?: return
            // Reports are only produced for terminal jobs; any other status returns without
            // logging or notifying.
            if (job.status != "DONE" && job.status != "FAILED") return

            val items = dao.getItems(jobId)
            val done = items.count { it.status == "DONE" }
            val failed = items.count { it.status == "FAILED" }

            // Only finished items with both sizes recorded count toward the byte totals, so a
            // missing size never skews the percentage.
            val withSizes = items.filter { it.status == "DONE" && it.sizeIn > 0 && it.sizeOut > 0 }
            val totalIn = withSizes.sumOf { it.sizeIn }
            val totalOut = withSizes.sumOf { it.sizeOut }
            val context = AppLocale.wrap(applicationContext)
            val report = if (withSizes.isNotEmpty() && totalIn > 0) {
                // Savings as a whole percentage of input; 1000 in, 250 out gives 75. It goes
                // negative when output is larger, and Long division truncates toward zero.
                val pct = ((totalIn - totalOut) * 100 / totalIn).toInt()
                context.getString(R.string.report_line, done, failed, formatBytes(totalIn), formatBytes(totalOut), pct)
            } else context.getString(R.string.report_count_only, done, failed)
            val reportLine = "\uD83D\uDCCA $report"
            log(jobId, reportLine)

            Notifications.notifyComplete(
                applicationContext, jobId, title,
                job.completed, job.total, failed, report
            )
            FileLog.i("Report", "#$jobId $report")
        }.onFailure { FileLog.e("Worker", "فشل تقرير/إشعار الاكتمال", it) }
    }

    private fun formatBytes(b: Long): String {
        if (b <= 0L) return "0"
        val units = arrayOf("B", "KB", "MB", "GB")
        var v = b.toDouble(); var i = 0
        // Stops at GB, so 3 TB shows as "3072.0 GB"; 1536 becomes "1.5 KB".
        while (v >= 1024 && i < units.size - 1) { v /= 1024; i++ }
        // Locale.US keeps the decimal point a dot whatever the device locale.
        return "%.1f %s".format(Locale.US, v, units[i])
    }
}
