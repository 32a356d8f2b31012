package com.garsario.work

import android.content.Context
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.garsario.core.FileLog

/**
 * يجدول المهام عبر WorkManager. كل مهمة لها معرّف عمل فريد:
 *   job_<jobId>
 */
object WorkScheduler {

    /**
     * For example, jobId 42 gives "job_42".
     */
    fun uniqueName(jobId: Long): String = "job_$jobId"

    /** يجدول مهمة معالجة فورًا بحسب المعرّف. */
    fun enqueue(context: Context, jobId: Long) {
        // The worker reads the job id from input key "job_id".
        val request = OneTimeWorkRequest.Builder(ProcessingWorker::class.java)
            .setInputData(Data.Builder().putLong("job_id", jobId).build())
            .build()

        // KEEP leaves an existing queued or running job alone, so enqueueing the same id twice
        // starts one worker.
        WorkManager.getInstance(context).enqueueUniqueWork(
            uniqueName(jobId),
            ExistingWorkPolicy.KEEP, // لا تعيد التشغيل إن كانت مجدولة/تعمل
            request,
        )
        FileLog.i("Queue", "enqueueUniqueWork(KEEP) للمهمة #$jobId")
    }
}
