package com.garsario.work

import android.content.Context
import android.net.Uri
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.garsario.core.ffmpeg.FfmpegEngine
import com.garsario.core.model.JobParams
import com.garsario.data.db.JobDao
import com.garsario.data.db.JobEntity
import java.io.File

// ============================================================================
// ProcessingWorker — يقود مهمة معالجة كاملة في الخلفية.
// ============================================================================
class ProcessingWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    companion object {
        const val KEY_JOB_ID = "job_id"          // مدخل: معرف المهمة
        const val KEY_PERCENT = "percent"         // مخرج/تقدم: النسبة
        const val KEY_CURRENT_ITEM = "current"    // تقدم: العنصر الحالي
        const val KEY_TOTAL_ITEMS = "total"       // تقدم: الإجمالي
        const val KEY_STATUS = "status"           // تقدم: نص الحالة
        private const val POLL_MS = 400L
    }

    val graph: AppGraph get() = App.graph
    val dao: JobDao get() = graph.dao

    // --------------------------------------------------------------------
    // نقطة الدخول. يقرأ المهمة، يختار المعالج المناسب، ينفذ، ويسجل النتائج.
    // --------------------------------------------------------------------
    override suspend fun doWork(): Result {
        // A missing id reads as -1, so any negative value means no usable input.
        val jobId = inputData.getLong(KEY_JOB_ID, -1L)
        if (jobId < 0) return Result.failure()

        val job = dao.getJob(jobId) ?: return Result.failure()

        // تشغيل الخدمة الأمامية مع إشعار المراقبة (يبقي العملية حية ويعرض التقدم)
        setForeground(ForegroundInfoProvider.foreground(applicationContext, job.operationLabel, "جاري التحضير..."))

        dao.updateJobStatus(jobId, JobStatus.RUNNING, 0)
        log(jobId, "▶ بدء: ${job.operationLabel}")

        return try {
            when (job.operationType) {
                OperationType.MERGE_VIDEO -> runMergeVideo(jobId, job)
                else -> {
                    // Items still marked RUNNING are picked up again with PENDING, so a run that
                    // stopped midway resumes them.
                    val pending = dao.getItems(jobId).filter { it.status == JobStatus.PENDING || it.status == JobStatus.RUNNING }
                    // With nothing left to process the job succeeds without touching its status.
                    if (pending.isEmpty()) Result.success() else runItemJob(jobId, job, pending)
                }
            }
        } catch (e: Exception) {
            // Any exception marks the whole job FAILED and ends without a retry.
            dao.updateJobStatus(jobId, JobStatus.FAILED, 0)
            log(jobId, "✗ خطأ عام: ${e.message}")
            Result.failure()
        }
    }

    /** يضبط تقدم الإشعار المرئي (إشعار المراقبة) */
    private suspend fun notify(text: String, percent: Int) {
        setProgress(workDataOf(KEY_STATUS to text, KEY_PERCENT to percent))
        updateForeground(applicationContext, text, percent)
    }

    // === دمج الفيديوهات: مسار خاص (ملف واحد من عدة ملفات) ===

    private suspend fun runMergeVideo(jobId: Long, job: JobEntity): Result {
        val items = dao.getItems(jobId)
        // An empty merge counts as done instead of failing.
        if (items.isEmpty()) { dao.updateJobStatus(jobId, "DONE", 0); return Result.success() }
        val params = JobParams.fromJson(job.paramsJson)

        val outUri = Uri.parse(job.outputFolderUri)
        val out = resolveOutput(outUri, "مدمج") ?: run {
            dao.updateJobStatus(jobId, "FAILED", 0); return Result.failure()
        }

        items.forEach { dao.updateItem(it.id, "RUNNING", 0, null) }
        // A duration that cannot be read counts as 0 ms, so the total only feeds progress and
        // never aborts the merge; an all-unreadable set gives a total of 0.
        val totalDurMs = items.sumOf { try { graph.engine.durationMs(FfmpegEngine.safRead(it.inputUri)) } catch (_: Throwable) { 0L } }
        val tmp = File(applicationContext.cacheDir, "vmerge_${jobId}.mp4")

        log(jobId, "▶ دمج ${items.size} فيديو")
        val r = runItem(jobId, items.first(), { _, _ ->
            graph.engine.mergeVideos(items.map { FfmpegEngine.safRead(it.inputUri) }, tmp, params, totalDurMs) { pct ->
                kotlinx.coroutines.runBlocking {
                    // The engine reports a fraction; 0.427 becomes 42 because toInt truncates.
                    val progress = (pct * 100).toInt()
                    notify("دمج الفيديوهات ${progress}%", progress)
                }
            }
        })

        // The result is written to the output folder only when the merge itself succeeded;
        // short-circuiting skips the write on failure.
        val finalOk = r.first && out.write(graph.saf,
            subfolder = "",
            fileName = "مدمج_${System.currentTimeMillis()}.mp4",
            mimeType = "video/mp4",
            src = tmp)
        // The cache temp file is removed whether or not the write succeeded.
        tmp.delete()
        // Every item shares the single merged outcome, since the merge produces one file from all
        // inputs.
        items.forEach { dao.updateItem(it.id, if (finalOk) "DONE" else "FAILED", 100, null) }
        dao.updateJobStatus(jobId, if (finalOk) "DONE" else "FAILED", items.size)
        log(jobId, if (finalOk) "✅ تم دمج الفيديو" else "✗ فشل الدمج")
        return if (finalOk) Result.success() else Result.failure()
    }

}
