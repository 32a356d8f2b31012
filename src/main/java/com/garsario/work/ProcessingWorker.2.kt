package com.garsario.work

import android.content.Context
import android.net.Uri
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.garsario.core.FileLog
import com.garsario.core.model.JobParams
import com.garsario.core.model.Operation
import com.garsario.core.storage.OutputDir
import com.garsario.data.db.JobEntity
import java.io.File
import java.util.concurrent.CancellationException

/**
 * Runs one [JobEntity]: walks its pending items, executes each with
 * [ProcessingExecutor] and persists progress.
 */
class ProcessingWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    val graph = AppGraph.get(appContext)
    val dao = graph.db.jobDao()

    companion object {
        const val KEY_JOB_ID = "jobId"
    }

    override suspend fun doWork(): Result {
        val jobId = inputData.getLong(KEY_JOB_ID, -1L)
        // A missing job id falls back to -1, so work enqueued without KEY_JOB_ID fails
        // immediately.
        if (jobId < 0) return Result.failure()
        val job = dao.getJob(jobId) ?: return Result.failure()
        // An operation name that does not match any Operation constant fails the work instead of
        // throwing.
        val op = runCatching { Operation.valueOf(job.operation) }.getOrNull()
            ?: return Result.failure()

        var itemsTotal = job.total

        dao.updateJobStatus(jobId, JobStatus.RUNNING.name, 0)
        log(jobId, "▶ بدء العملية: ${job.title} ($itemsTotal عنصر)")
        FileLog.i("Worker", "بدء المهمة #$jobId: ${job.title} عدد=$itemsTotal")
        safeForeground(foreground(job.title, 0, itemsTotal))

        return runPerFile(jobId, job, op)
    }

    private suspend fun runPerFile(jobId: Long, job: JobEntity, op: Operation): Result {
        // In-place output is forced for AUDIO_COMPRESS_INPLACE, otherwise it is
        // flagged inside the job params.
        val inPlace = op == Operation.AUDIO_COMPRESS_INPLACE ||
            runCatching { JobParams.fromJson(job.paramsJson).inPlace }.getOrDefault(false)

        val outputDir = if (inPlace) {
            OutputDir.Real(File(applicationContext.cacheDir, "inplace"))
        } else {
            resolveOutput(Uri.parse(job.outputFolderUri), outputFolderName(op))
        } ?: run {
            log(jobId, "✗ تعذّر إنشاء مجلد الإخراج")
            dao.updateJobStatus(jobId, "FAILED", 0)
            return Result.failure()
        }

        val executor = ProcessingExecutor(applicationContext, graph)
        while (true) {
            // Items are re-read from the database on each pass, so progress already persisted
            // survives a restart, and the loop ends only when no pending item is left.
            val item = dao.nextPendingItem(jobId) ?: break
            dao.updateItem(item.id, "RUNNING", 0, null)
            log(jobId, "▶ ${item.displayName}")
            FileLog.i("Item", "بدء #${item.id} ${item.displayName}")

            // Output size reported by the executor for this item.
            var capturedSizeOut = 0L
            val result = try {
                runItem(jobId, item) { onProgress, onLog ->
                    executor.execute(job, item, outputDir, onProgress, onLog) { size -> capturedSizeOut = size }
                }
            } catch (c: CancellationException) {
                FileLog.i("Item", "توقّف أثناء ${item.displayName} — يبقى للاستئناف")
                // Rethrowing keeps the item marked RUNNING rather than FAILED, so a cancelled item
                // is not recorded as a failure; if this catch were removed, the generic Exception
                // handler below would swallow the cancellation.
                throw c // let WorkManager cancel the work
            } catch (e: Exception) {
                FileLog.e("Item", "استثناء على ${item.displayName}", e)
                false to (e.message ?: e.javaClass.simpleName)
            }

            if (result.first) {
                dao.updateItem(item.id, "DONE", 100, null)
                // A size of zero means the executor never reported one, so the stored output size
                // is left untouched in that case.
                if (capturedSizeOut > 0L) dao.updateItemSizeOut(item.id, capturedSizeOut)
                log(jobId, "✔ ${item.displayName}")
                FileLog.i("Item", "نجح #${item.id} ${item.displayName}")
            } else {
                // The message is capped at 400 characters before it is stored, so a long tool
                // output cannot bloat the item row.
                val friendly = friendlyError(result.second).take(400)
                dao.updateItem(item.id, "FAILED", 0, friendly)
                log(jobId, "✗ ${item.displayName}: $friendly")
                FileLog.e("Item", "فشل #${item.id} ${item.displayName}: $friendly")
                // No space left on the device -> retrying/continuing cannot
                // succeed; stop the whole job now with a clear message instead
                // of failing every remaining file the same way.
                if (com.garsario.core.ffmpeg.classifyFfmpegFailure(result.second) ==
                    com.garsario.core.ffmpeg.FfmpegFailureKind.NO_SPACE
                ) {
                    log(jobId, "⏹ توقّفت العملية — لا توجد مساحة كافية على الجهاز")
                    // The completed count is recomputed here, so the stored total still reflects
                    // the items that finished before the disk filled up.
                    dao.updateJobStatus(jobId, "FAILED", dao.completedCount(jobId))
                    return Result.failure()
                }
            }

            val completed = dao.completedCount(jobId)
            dao.updateJobStatus(jobId, "RUNNING", completed)
            safeForeground(foreground(job.title, completed, job.total))
        }

        val finalCompleted = dao.completedCount(jobId)
        // DONE is written even when some items failed; failures are recorded only per item.
        dao.updateJobStatus(jobId, "DONE", finalCompleted)
        log(jobId, "✅ اكتملت العملية")
        FileLog.i("Worker", "اكتملت المهمة #$jobId")
        return Result.success()
    }

}
