package com.garsario.work

import android.app.Notification
import android.content.Context
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.garsario.core.CsvExporter
import com.garsario.core.FileLog
import com.garsario.core.ffmpeg.FfmpegEngine
import com.garsario.core.model.JobParams
import com.garsario.core.storage.OutputDir
import com.garsario.data.db.JobEntity
import com.garsario.data.db.JobItemEntity
import java.io.File
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

class ProcessingWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    companion object

    val graph get() = AppGraph.get(applicationContext)
    val dao get() = graph.db.jobDao()

    /** يحاول رفع العمل للمقدمة، لكن لا يُسقطه لو فشل (لا مقدمة = يكتمل صامتاً). */
    suspend fun safeForeground(info: ForegroundInfo) {
        try {
            setForeground(info)
        } catch (t: Throwable) {
            FileLog.e(
                "Worker",
                "setForeground فشل — يُكمل بدون مقدمة",
                t
            )
        }
    }

    private fun notification(progress: Int = -1, text: String = "معالجة الوسائط في الخلفية"): Notification {
        return NotificationCompat.Builder(applicationContext, AppGraph.CHANNEL_ID)
            .setContentTitle("GarsaRio")
            .setContentText(text)
            .setSmallIcon(applicationContext.applicationInfo.icon)
            .setProgress(100, progress.coerceAtLeast(0), progress < 0)
            .setOngoing(true)
            .build()
    }

    suspend fun log(jobId: Long, text: String) {
        dao.appendLog(jobId, "\n$text")
    }

    /**
     * الإخراج: مجلد مُحدَّد عند الإضافة، وإلا مجلد افتراضي يختاره المستخدم مرة واحدة.
     * يُخزَّن في الإعدادات حتى لا يُسأل المستخدم مع كل دفعة. يُعيد null إن لم يُحدَّد وتعذّر الطلب.
     */
    private fun resolveOutput(inputTreeUri: Uri?, opLabel: String): OutputDir? {
        if (inputTreeUri != null) return OutputDir(inputTreeUri)
        val prefs = graph.prefs
        // A saved default folder is used as it is, and the user is asked again only while none is
        // saved.
        prefs.outputDefaultTree?.let { return OutputDir(Uri.parse(it)) }
        val picked = graph.picker.pickOutputDirFor(opLabel) ?: return null
        prefs.setOutputDefaultTree(picked.toString())
        return OutputDir(picked)
    }

    /** يُنفّذ block ويُحدّث حالة العنصر ويُسجّل السبب عند الفشل. يُعيد (نجاح, رسالة-فشل). */
    private suspend fun runItem(
        jobId: Long,
        item: JobItemEntity,
        block: suspend (onPct: (Int) -> Unit, onLog: (String) -> Unit) -> Boolean
    ): Pair<Boolean, String?> = coroutineScope {
        dao.updateItem(item.id, "RUNNING", 0, null)
        var lastFfLog: String? = null
        val ok = runCatching {
            block(
                { pct -> launch { dao.updateItem(item.id, "RUNNING", pct, null) } },
                { ffLog -> lastFfLog = ffLog }
            )
        }.getOrElse { t ->
            FileLog.e("Engine", "خطأ في معالجة ${item.displayName}", t)
            // A thrown exception replaces any ffmpeg log line, so the stored reason is the
            // exception message, or its class name when there is no message.
            lastFfLog = t.message ?: t.javaClass.simpleName
            false
        }
        if (ok) {
            dao.updateItem(item.id, "DONE", 100, null)
            Pair(true, null)
        } else {
            // Only the last 400 characters are kept, because the reason for a failure sits at the
            // end of the ffmpeg log and the whole of it is stored on the item.
            val reason = lastFfLog.orEmpty().takeLast(400)
            FileLog.e("Engine", "فشل: ${item.displayName} — $reason")
            log(jobId, "✗ فشل: ${item.displayName}")
            if (reason.isNotBlank()) log(jobId, reason)
            dao.updateItem(item.id, "FAILED", 0, reason.ifBlank { "فشل غير معروف" })
            Pair(false, reason)
        }
    }

    private suspend fun runCsv(jobId: Long, outputFolderUri: String, title: String): Result {
        val items = dao.getItems(jobId)
        val csv = CsvExporter.exportAudio(applicationContext, graph.engine, items) { }
        val out = resolveOutput(Uri.parse(outputFolderUri), "CSV") ?: run {
            dao.updateJobStatus(jobId, "FAILED", 0)
            return Result.failure()
        }
        val ok = out.write(graph.saf, relativePath = "", displayName = csv.name, mimeType = "text/csv", source = csv)
        // The CSV in the cache is deleted even when the write fails; nothing retries it.
        csv.delete()
        // Every item gets the same status at 100, because a single export covers them all.
        items.forEach { dao.updateItem(it.id, if (ok) "DONE" else "FAILED", 100, null) }
        dao.updateJobStatus(jobId, if (ok) "DONE" else "FAILED", items.size)
        log(jobId, if (ok) "✅ تم تصدير CSV" else "✗ فشل تصدير CSV")
        return if (ok) Result.success() else Result.failure()
    }

    /** دمج: يُعالج كل الملفات دفعة واحدة إلى ملف واحد. */
    private suspend fun runMerge(jobId: Long, job: JobEntity): Result {
        val items = dao.getItems(jobId)
        // A job with no items finishes as DONE, so the merge is never called with an empty list.
        if (items.isEmpty()) {
            dao.updateJobStatus(jobId, "DONE", 0)
            return Result.success()
        }
        val params = JobParams.fromJson(job.paramsJson)
        val out = resolveOutput(Uri.parse(job.outputFolderUri), "مدمج") ?: run {
            dao.updateJobStatus(jobId, "FAILED", 0)
            return Result.failure()
        }

        items.forEach { dao.updateItem(it.id, "RUNNING", 0, null) }
        // Durations that cannot be read count as 0, so an unreadable file does not stop the merge;
        // it only makes the total used for the percentage smaller than it really is.
        val totalDur = items.sumOf { runCatching { graph.engine.durationMs(FfmpegEngine.safRead(it.inputUri)) }.getOrDefault(0L) }
        val tmp = File(applicationContext.cacheDir, "merge_$jobId.mp3")

        log(jobId, "▶ دمج ${items.size} ملف")
        // Progress and failure reasons are recorded only on the first item; once the merge
        // finishes, every item is given the same final status below.
        val merged = runItem(jobId, items.first(), { onPct, onLog ->
            graph.engine.mergeAudios(items.map { FfmpegEngine.safRead(it.inputUri) }, tmp, params, totalDur, { onPct(it) }, onLog)
        }).first &&
            out.write(graph.saf, relativePath = "", displayName = "مدمج_${System.currentTimeMillis()}.mp3", mimeType = "audio/mpeg", source = tmp)
        // The temporary file is deleted whether the merge or the write failed; a new run rebuilds
        // it from the same name derived from jobId.
        tmp.delete()

        items.forEach { dao.updateItem(it.id, if (merged) "DONE" else "FAILED", 100, null) }
        dao.updateJobStatus(jobId, if (merged) "DONE" else "FAILED", items.size)
        log(jobId, if (merged) "✅ تم الدمج" else "✗ فشل الدمج")
        return if (merged) Result.success() else Result.failure()
    }

}
