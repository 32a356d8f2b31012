package com.garsario.work

import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.garsario.GarsaRioApp
import com.garsario.R
import com.garsario.core.AppLocale
import com.garsario.core.FileLog
import com.garsario.core.model.Operation

/**
 * يجري المهمة في الخلفية. مقاوم للقتل/إعادة التشغيل:
 * يعاود الاستئناف من النقطة المخزّنة (completed).
 */
class ProcessingWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    companion object {
        const val KEY_JOB_ID = "job_id"
    }

    private val graph by lazy { (applicationContext as GarsaRioApp).graph }
    private val dao get() = graph.dao

    override suspend fun getForegroundInfo(): ForegroundInfo {
        Notifications.ensureChannel(applicationContext)
        // الإشعار المُقدَّم مع بدء الخدمة داخل التطبيق.
        val notif = Notifications.build(
            applicationContext,
            AppLocale.wrap(applicationContext).getString(R.string.notif_processing),
            0,
            0
        )
        // From Android Q the foreground info carries the data sync service type; older versions
        // take only the id and the notification.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            ForegroundInfo(1001, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        else ForegroundInfo(1001, notif)
    }

    override suspend fun doWork(): Result {
        val jobId = inputData.getLong(KEY_JOB_ID, -1L)
        // A missing job returns success and not failure, so WorkManager does not retry a job that
        // cannot be found.
        val job = dao.getJob(jobId) ?: run {
            FileLog.e("Worker", "doWork: لا توجد مهمة #$jobId")
            return Result.success()
        }
        if (job.status == "DONE") {
            // WorkManager قد يعيد تشغيل مهمة مكتملة — لا تكرّر
            FileLog.i("Worker", "المهمة #$jobId مكتملة بالفعل — تجاهل")
            return Result.success()
        }
        FileLog.i("Worker", "بدء doWork للمهمة #$jobId (${job.type}) ${job.completed}/${job.total} runAttempt=$runAttemptCount")
        // The progress shown comes from the completed item count in the store, so a resumed run
        // starts from its saved point and not from zero.
        safeForeground(foreground(job.title, dao.completedCount(jobId), job.total))
        // Any item left RUNNING by a killed run goes back to PENDING before this run starts, so a
        // restart resumes from the stored point and no item stays stuck.
        dao.resetRunningItems(jobId) // أي عنصر RUNNING يتيم يعود PENDING
        dao.updateJobStatus(jobId, "RUNNING", dao.completedCount(jobId))

        // job.type must match an Operation name exactly, or valueOf throws and the run fails.
        val op = Operation.valueOf(job.type)
        val result = when (op) {
            Operation.AUDIO_RENAME, Operation.VIDEO_RENAME -> runRename(jobId, job)
            Operation.AUDIO_SERIES -> runSeries(jobId, job)
            Operation.AUDIO_CSV -> runCsv(jobId, job.outputFolderUri, job.title)
            Operation.VIDEO_CSV -> runCsvVideo(jobId, job.outputFolderUri)
            Operation.AUDIO_MERGE -> runMerge(jobId, job)
            Operation.VIDEO_MERGE -> runMergeVideo(jobId, job)
            Operation.AUDIO_JOC_SORT -> runJocSort(jobId, job)
            else -> runPerFile(jobId, job, op)
        }
        postCompletion(jobId, job.title)
        // عدّاد إعلاني: لا يزيد إلا عند نجاح نهائي (لا عند إعادة المحاولة)
        if (result is Result.Success) runCatching { graph.settings.bumpAdDoneCount() }
        return result
    }
}
