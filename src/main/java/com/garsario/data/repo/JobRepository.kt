package com.garsario.data.repo

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile
import androidx.work.WorkManager
import com.garsario.AppGraph
import com.garsario.R
import com.garsario.core.AppLocale
import com.garsario.core.FileLog
import com.garsario.core.model.JobParams
import com.garsario.core.model.Operation
import com.garsario.core.naming.FolderNameCodec
import com.garsario.core.storage.StorageAccess
import com.garsario.data.db.JobEntity
import com.garsario.data.db.JobItemEntity
import com.garsario.data.db.LogLineEntity
import com.garsario.data.saf.MediaRef
import com.garsario.work.WorkScheduler
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class JobRepository(private val context: Context, private val graph: AppGraph) {

    private val dao get() = graph.dao

    fun observeJobs(): Flow<List<JobEntity>> = dao.observeJobs()
    fun observeJob(jobId: Long): Flow<JobEntity?> = dao.observeJob(jobId)
    fun observeItems(jobId: Long): Flow<List<JobItemEntity>> = dao.observeItems(jobId)
    fun observeLogs(jobId: Long): Flow<List<LogLineEntity>> = dao.observeLogs(jobId)
    fun observeRecentDoneJobs(limit: Int = 6): Flow<List<JobEntity>> = dao.observeRecentDoneJobs(limit)

    /** Create a job + enqueue it. Returns the new job id. */
    suspend fun createAndEnqueue(
        op: Operation, params: JobParams, treeUri: Uri, files: List<MediaRef>
    ): Long {
        val job = JobEntity(
            type = op.name,
            title = titleFor(op),
            paramsJson = params.toJson(),
            outputFolderUri = treeUri.toString(),
            total = files.size,
            createdAt = System.currentTimeMillis()
        )
        val jobId = dao.insertJob(job)

        // اسم فريد لكل عنصر ضمن كل مجلد فرعي (يمنع تصادم الأسماء عند تضمين include_subs).
        val seenByDir = HashMap<String, HashSet<String>>()
        val items = files.mapIndexed { i, ref ->
            val set = seenByDir.getOrPut(ref.relativePath) { HashSet() }
            JobItemEntity(
                jobId = jobId,
                orderIndex = i,
                inputUri = ref.uri,
                displayName = uniqueName(ref.name, set),
                relativePath = ref.relativePath,
                sizeIn = ref.size
            )
        }
        dao.insertItems(items)

        // إعداد تلقائي: سجّل إعدادات هذا التنفيذ كإعداد جاهز باسم الإجراء + المعاملة الرئيسية.
        graph.settings.savePreset(autoPresetName(op, params), params.toJson())

        // إحصائية (مسار تحليلات).
        graph.analytics.opRun(op.name)

        // عداد الإعلانات (يُحتسب عند تنفيذ إجراء فعلي).
        runCatching { graph.settings.bumpAdOpCount() }

        // Items are inserted before the work is enqueued so the worker finds them.
        WorkScheduler.enqueue(context, jobId)
        return jobId
    }

    /** اسم إعداد تلقائي مختصر. */
    private fun autoPresetName(op: Operation, p: JobParams): String = when (op) {
        Operation.AUDIO_CONVERT_MP3, Operation.AUDIO_COMPRESS -> "${titleFor(op)} ${p.bitrateKbps}k"
        Operation.AUDIO_SPEED -> "سرعة ${p.speedFactor}× ${p.bitrateKbps}k"
        Operation.AUDIO_SPLIT -> "تقطيع ${p.segmentMinutes}د"
        Operation.AUDIO_SILENCE -> "صمت ${p.silenceThresholdDb}dB"
        Operation.AUDIO_LOUDNORM -> "توحيد ${p.loudnessPreset}"
        Operation.AUDIO_MERGE -> "دمج ${p.mergeGapSec}ث ${p.bitrateKbps}k"
        Operation.AUDIO_PIPELINE -> "خط أنابيب ${p.bitrateKbps}k"
        // A scaleHeight of zero or less is shown as the original size instead of a height.
        Operation.VIDEO_COMPRESS -> "فيديو ضغط ${if (p.scaleHeight > 0) "${p.scaleHeight}p" else "أصل"}"
        Operation.VIDEO_SPEED -> "فيديو سرعة ${p.speedFactor}×"
        Operation.VIDEO_CONVERT -> "تحويل ${p.videoContainer}"
        Operation.VIDEO_EXTRACT_AUDIO -> "استخراج ${p.extractAudioFormat}"
        // باقي الإجراءات: الاسم العام.
        else -> titleFor(op)
    }

    /** يضيف لاحقة (2)، (3)... عند التصادم دون كسر الامتداد. */
    private fun uniqueName(name: String, seen: MutableSet<String>): String {
        // First sight of a name claims it as is; only a collision falls through to the numbered
        // suffix loop.
        if (seen.add(name)) return name
        // A name with no dot keeps its whole text as base and an empty extension, so "notes"
        // becomes "notes (2)" rather than gaining a trailing dot.
        val base = name.substringBeforeLast('.', name)
        val ext = name.substringAfterLast('.', "")
        var n = 2
        while (true) {
            // The suffix goes before the last dot only, so "a.b.mp3" becomes "a.b (2).mp3"; the
            // loop ends because each candidate is added to the set, and it skips numbers already
            // taken, e.g. if "x (2).mp3" was itself an input the next clash gets "x (3).mp3".
            val cand = if (ext.isEmpty()) "$base ($n)" else "$base ($n).$ext"
            if (seen.add(cand)) return cand
            n++
        }
    }

    /** يكشف تكرار مُنفَّذ نشط لنفس الإجراء داخل نفس المجلد. */
    suspend fun hasActiveDuplicate(op: Operation, treeUri: Uri): Boolean =
        dao.activeDuplicateCount(op.name, treeUri.toString()) > 0

    suspend fun cancelJob(jobId: Long) {
        // Work is cancelled before rows change, so a running worker is stopped before its items
        // are marked cancelled.
        WorkManager.getInstance(context).cancelUniqueWork(WorkScheduler.uniqueName(jobId))
        dao.cancelItems(jobId)
        dao.setJobStatus(jobId, "CANCELLED")
        FileLog.i("Queue", "إلغاء المهمة #$jobId")
    }

    suspend fun deleteJob(jobId: Long) {
        WorkManager.getInstance(context).cancelUniqueWork(WorkScheduler.uniqueName(jobId))
        // Logs and items are removed before the job row they refer to.
        dao.deleteLogRows(jobId); dao.deleteItemRows(jobId); dao.deleteJobRow(jobId)
        FileLog.i("Queue", "حذف المهمة #$jobId")
    }

    /**
     * يُعيد تنفيذ العناصر الفاشلة فقط ضمن مهمة جديدة (استخدام الإعدادات نفسها).
     * يُعيد false إن لم تكن هناك عناصر فاشلة.
     */
    suspend fun retryFailedItems(jobId: Long): Boolean {
        val src = dao.getJob(jobId) ?: return false
        // Only FAILED items are copied; DONE, PENDING and CANCELLED ones stay with the original
        // job.
        val failed = dao.getItems(jobId).filter { it.status == "FAILED" }
        if (failed.isEmpty()) return false

        val newJobId = dao.insertJob(
            JobEntity(
                type = src.type,
                title = src.title + " — إعادة محاولة الفاشلة",
                paramsJson = src.paramsJson,
                outputFolderUri = src.outputFolderUri,
                total = failed.size,
                createdAt = System.currentTimeMillis()
            )
        )
        // Copies get id 0 so new rows are inserted, are renumbered from 0 in the new job, and have
        // progress and error state cleared.
        dao.insertItems(failed.mapIndexed { i, it ->
            it.copy(id = 0L, jobId = newJobId, orderIndex = i, status = "PENDING",
                progress = 0, error = null, sizeOut = 0L)
        })
        WorkScheduler.enqueue(context, newJobId)
        FileLog.i("Queue", "إعادة محاولة ${failed.size} ملف من المهمة #$jobId → #$newJobId")
        return true
    }

    /**
     * يُعيد تنفيذ العناصر غير المكتملة (غير DONE) ضمن مهمة جديدة.
     * يشمل الفاشلة والمعلّقة والمُلغاة. لا يفعل شيئًا إن كانت جميع العناصر مكتملة.
     */
    suspend fun rerunJob(jobId: Long): Boolean {
        val src = dao.getJob(jobId) ?: return false
        // Everything but DONE is rerun, which covers FAILED, PENDING, RUNNING and CANCELLED items.
        val nonDone = dao.getItems(jobId).filter { it.status != "DONE" }
        if (nonDone.isEmpty()) return false

        val newJobId = dao.insertJob(
            JobEntity(
                type = src.type,
                title = src.title,
                paramsJson = src.paramsJson,
                outputFolderUri = src.outputFolderUri,
                total = nonDone.size,
                createdAt = System.currentTimeMillis()
            )
        )
        dao.insertItems(nonDone.mapIndexed { i, it ->
            it.copy(id = 0L, jobId = newJobId, orderIndex = i, status = "PENDING",
                progress = 0, error = null, sizeOut = 0L)
        })
        WorkScheduler.enqueue(context, newJobId)
        FileLog.i("Queue", "إعادة تشغيل ${nonDone.size} ملف غير مكتمل من المهمة #$jobId → #$newJobId")
        return true
    }

    /** عدد العناصر الفاشلة في مهمة. */
    suspend fun failedCount(jobId: Long): Int =
        dao.getItems(jobId).count { it.status == "FAILED" }

    /** حذف ملف واحد من التخزين. */
    suspend fun deleteOne(uriString: String): Boolean = withContext(Dispatchers.IO) {
        // The document-provider delete is tried first; an exception counts as false so the direct
        // file delete still gets a chance.
        val okSaf = runCatching {
            DocumentsContract.deleteDocument(context.contentResolver, Uri.parse(uriString))
        }.getOrDefault(false)
        if (okSaf) return@withContext true
        runCatching { StorageAccess.realFile(uriString)?.delete() == true }.getOrDefault(false)
    }

    /**
     * يُعيد تسمية الملفات التي أُعيد تسميتها بعد اكتمال مهمة إعادة التسمية.
     * يقرأ سجل المهمة (✔ old → new)، يجد الملف بالاسم الجديد داخل المجلد،
     * ويُعيد تسميته للاسم الأصلي عبر DocumentsContract.renameDocument.
     *
     * @return عدد الملفات التي أُعيد تسميتها بنجاح.
     */
    suspend fun undoRename(jobId: Long): Int = withContext(Dispatchers.IO) {
        val job = dao.getJob(jobId) ?: return@withContext 0
        val items = dao.getItems(jobId).filter { it.status == "DONE" }
        val root = DocumentFile.fromTreeUri(context, Uri.parse(job.outputFolderUri))
            ?: return@withContext 0

        // Parse the log to build a map: originalName -> currentName
        val logLines = dao.getLogsOnce(jobId)
        // Only log lines of the exact form "✔ old → new" are used; a later line for the same old
        // name overwrites the earlier one in the map.
        val renamedRe = Regex("^✔ (.+) → (.+)$")
        val nameMap = mutableMapOf<String, String>()  // oldName -> newName
        for (line in logLines) {
            val m = renamedRe.find(line.text) ?: continue
            val oldName = m.groupValues[1]
            val newName = m.groupValues[2]
            nameMap[oldName] = newName
        }

        var restored = 0
        for (item in items) {
            val originalName = item.displayName
            // Items with no matching log line are left alone and not counted.
            val currentName = nameMap[originalName] ?: continue
            // Find the file in the right sub-directory
            val dir = navigateToFolder(root, item.relativePath) ?: continue
            val file = dir.findFile(currentName) ?: continue
            val ok = runCatching {
                // A rename counts as restored only when the provider returns a non-null new URI;
                // thrown errors count as failure.
                DocumentsContract.renameDocument(context.contentResolver, file.uri, originalName) != null
            }.getOrDefault(false)
            if (ok) restored++
        }
        restored
    }

    private fun navigateToFolder(root: DocumentFile, relativePath: String): DocumentFile? {
        // An empty relative path means the item sits directly in the tree root.
        if (relativePath.isEmpty()) return root
        var current: DocumentFile? = root
        for (segment in relativePath.split('/')) {
            // Once any segment is not found, current stays null for the rest of the path and the
            // item is skipped.
            current = current?.findFile(segment)
        }
        return current
    }

    /**
     * حذف كل العناصر الفاشلة في مهمة دفعة واحدة.
     * يحاول الحذف عبر DocumentsContract ثم عبر File مباشرة كاحتياط.
     * @return عدد الملفات التي حُذفت فعلاً.
     */
    suspend fun deleteFailedFiles(jobId: Long): Int = withContext(Dispatchers.IO) {
        val items = dao.getItems(jobId).filter { it.status == "FAILED" }
        var deleted = 0
        for (item in items) {
            val okSaf = runCatching {
                DocumentsContract.deleteDocument(context.contentResolver, Uri.parse(item.inputUri))
            }.getOrDefault(false)
            // Short-circuit: the direct file delete runs only when the provider delete did not
            // succeed.
            val ok = okSaf || runCatching { StorageAccess.realFile(item.inputUri)?.delete() == true }.getOrDefault(false)
            if (ok) {
                deleted++
                FileLog.i("Delete", "حُذف ملف فاشل: ${item.displayName}")
            }
        }
        deleted
    }

    /** Pause a job: stop WorkManager, reset in-flight items. */
    suspend fun pauseJob(jobId: Long) {
        // Cancelling first and then resetting running items lets a later resume pick those items
        // up again.
        WorkManager.getInstance(context).cancelUniqueWork(WorkScheduler.uniqueName(jobId))
        dao.resetRunningItems(jobId)
        dao.setJobStatus(jobId, "PAUSED")
        FileLog.i("Queue", "إيقاف مؤقت للمهمة #$jobId")
    }

    /** Resume a paused job: mark it PENDING and re-enqueue. */
    suspend fun resumeJob(jobId: Long) {
        // Status is set to PENDING before enqueueing so the new worker does not start against a
        // PAUSED job.
        dao.setJobStatus(jobId, "PENDING")
        WorkScheduler.enqueue(context, jobId)
        FileLog.i("Queue", "استئناف المهمة #$jobId")
    }

    /** دُفعة SPBT: يمسح المجلد الأب، يحلّل أسماء المجلدات الفرعية، ويُنشئ مهمة واحدة. */
    suspend fun createBatchSpBt(parentTreeUri: Uri): Long? {
        val subfolders = graph.saf.listSubfolders(parentTreeUri)
        // جمع (ملف، معاملات مجلده).
        val fileWithParams: MutableList<Pair<MediaRef, JobParams>> = mutableListOf()
        for (sub in subfolders) {
            // Subfolders whose name does not parse as a spec are skipped, and a null name is
            // parsed as an empty string.
            val spec = FolderNameCodec.parse(sub.name ?: "") ?: continue
            val folderParams = JobParams(bitrateKbps = spec.bitrateKbps, speedFactor = spec.speed)
            // يشمل ملفات المجلدات الفرعية أيضًا.
            for (ref in graph.saf.listMedia(sub.uri, audio = true)) {
                fileWithParams.add(ref to folderParams)
            }
        }
        // No matching subfolders or no media in them yields null and no job row is created.
        if (fileWithParams.isEmpty()) return null

        val jobId = dao.insertJob(
            JobEntity(
                type = "AUDIO_BATCH_SPBT",
                title = titleFor(Operation.AUDIO_BATCH_SPBT),
                paramsJson = JobParams().toJson(),          // افتراضي؛ الحقيقي لكل عنصر
                outputFolderUri = parentTreeUri.toString(),
                total = fileWithParams.size,
                createdAt = System.currentTimeMillis()
            )
        )
        // A single set spans every subfolder here because items carry no relativePath, so outputs
        // from all folders share one namespace and must not collide.
        val seenAll = HashSet<String>()
        dao.insertItems(fileWithParams.mapIndexed { i, (ref, p) ->
            JobItemEntity(
                jobId = jobId, orderIndex = i, inputUri = ref.uri,
                displayName = uniqueName(ref.name, seenAll),   // يمنع تصادم الأسماء بين مجلدات بنمط واحد
                paramsJson = p.toJson()
            )
        })
        WorkScheduler.enqueue(context, jobId)
        return jobId
    }

    suspend fun resumePending(): Int {
        val jobs = dao.jobsToResume()
        jobs.forEach {
            FileLog.i("Resume", "استئناف المهمة #${it.id} (${it.type}) الحالة=${it.status} ${it.completed}/${it.total}")
            WorkScheduler.enqueue(context, it.id)
        }
        return jobs.size
    }

    // ── Pending-jobs export / import ─────────────────────────────────────────

    /**
     * Subset of a JobEntity that carries enough information to re-create the
     * job once it is no longer in the database. Item rows are not stored; on
     * resume the user re-picks the folder and its media is listed again.
     */
    data class PendingJobSummary(
        val id: Long,
        val type: String,
        val title: String,
        val paramsJson: String,
        val folderName: String,   // display name of the output folder URI
        val total: Int,
        val completed: Int,
        val createdAt: Long
    )

    private fun getJobsExportFile(): File =
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "GarsaRio/garsario_jobs.json")

    /**
     * Export all jobs that are PENDING, RUNNING, or PAUSED to a JSON file in
     * Download/GarsaRio/garsario_jobs.json.  Called on job changes via
     * [startExportWatcher]. Failures are logged.
     */
    suspend fun exportPendingJobs() = withContext(Dispatchers.IO) {
        runCatching {
            val pending = dao.observeJobs().first()
                .filter { it.status == "PENDING" || it.status == "RUNNING" || it.status == "PAUSED" }

            // Delete the file when there are no pending jobs so a stale list
            // is never used after the last job completes.
            val file = getJobsExportFile()
            // With nothing pending the file is removed instead of written empty.
            if (pending.isEmpty()) {
                file.delete()
                return@runCatching
            }

            file.parentFile?.mkdirs()
            val arr = JSONArray()
            pending.forEach { job ->
                val folderName = runCatching {
                    graph.saf.displayName(Uri.parse(job.outputFolderUri))
                }.getOrDefault("")
                arr.put(JSONObject().apply {
                    put("id", job.id)
                    put("type", job.type)
                    put("title", job.title)
                    put("paramsJson", job.paramsJson)
                    put("folderName", folderName)
                    put("total", job.total)
                    put("completed", job.completed)
                    put("createdAt", job.createdAt)
                })
            }
            // The whole file is replaced on each export; the same three statuses are filtered here
            // and in the watcher.
            file.writeText(arr.toString(2))
        }.onFailure { e ->
            FileLog.w("Queue", "فشل تصدير قائمة المهام: ${e.message}")
        }
    }

    /**
     * Returns exported jobs whose IDs are NOT in the current Room DB, e.g. jobs
     * lost with the database.  They can be re-created with [resumeFromSummary].
     */
    suspend fun orphanedPendingJobs(): List<PendingJobSummary> = withContext(Dispatchers.IO) {
        runCatching {
            val file = getJobsExportFile()
            // A missing file means there is nothing to recover.
            if (!file.exists()) return@runCatching emptyList<PendingJobSummary>()

            val currentIds = dao.observeJobs().first().map { it.id }.toSet()
            val arr = JSONArray(file.readText())
            (0 until arr.length()).mapNotNull { i ->
                runCatching {
                    val o = arr.getJSONObject(i)
                    val id: Long = o.getLong("id")
                    // Jobs still present in the database are not orphans and are dropped.
                    if (id in currentIds) return@runCatching null  // not orphan — Room has it
                    PendingJobSummary(
                        id = id,
                        type = o.getString("type"),
                        title = o.getString("title"),
                        paramsJson = o.getString("paramsJson"),
                        folderName = o.optString("folderName"),
                        total = o.optInt("total"),
                        completed = o.optInt("completed"),
                        createdAt = o.optLong("createdAt")
                    )
                }.getOrNull()
            }
        }.getOrElse {
            // Malformed JSON or I/O error — treat as no orphans.
            emptyList()
        }
    }

    /**
     * Re-creates a job from the exported [summary] under a fresh auto-id,
     * scans [folderUri] for compatible media, and enqueues it via
     * [createAndEnqueue] with the summary's operation and params.
     *
     * Returns the new job id, or null if the operation is unknown or the folder
     * yields no compatible files.
     */
    suspend fun resumeFromSummary(summary: PendingJobSummary, folderUri: Uri): Long? {
        // A type string that no longer names an Operation yields null.
        val op = runCatching { Operation.valueOf(summary.type) }.getOrNull() ?: return null
        // Permission on the re-picked folder is persisted before listing it.
        graph.saf.persistPermission(folderUri)
        val (files, _) = graph.saf.listMediaAndOthers(folderUri, op.isAudio)
        // For MP3 conversion, files that already have an .mp3 extension, in any case, are left
        // out.
        val filtered = if (op == Operation.AUDIO_CONVERT_MP3)
            files.filter { it.name.substringAfterLast('.', "").lowercase() != "mp3" }
        else files
        if (filtered.isEmpty()) return null
        val params = JobParams.fromJson(summary.paramsJson)
        // The job is created under a new id; the summary's id is not reused.
        return createAndEnqueue(op, params, folderUri, filtered)
    }

    /**
     * Starts a background watcher that keeps the Downloads export file in sync
     * with the Room database.
     *
     * debounce(2 s) batches rapid-fire state changes so the file is only
     * rewritten once per burst rather than once per change.
     */
    @OptIn(FlowPreview::class)
    fun startExportWatcher(scope: CoroutineScope) {
        // Only changes to the set of pending, running or paused jobs reach the export, and a burst
        // within 2 s causes one write.
        scope.launch {
            dao.observeJobs()
                .map { jobs -> jobs.filter { it.status == "PENDING" || it.status == "RUNNING" || it.status == "PAUSED" } }
                .distinctUntilChanged()
                .debounce(2_000)
                .collect { _ -> exportPendingJobs() }
        }
    }

    private fun titleFor(op: Operation): String = AppLocale.wrap(context).getString(when (op) {
        Operation.AUDIO_CONVERT_MP3 -> R.string.op_convert
        Operation.AUDIO_COMPRESS -> R.string.op_compress
        Operation.AUDIO_SPEED -> R.string.op_speed
        Operation.AUDIO_SPLIT -> R.string.op_split
        Operation.AUDIO_SILENCE -> R.string.op_silence
        Operation.AUDIO_LOUDNORM -> R.string.op_loudnorm
        Operation.AUDIO_MERGE -> R.string.op_merge
        Operation.AUDIO_PIPELINE -> R.string.op_pipeline
        Operation.VIDEO_COMPRESS -> R.string.vop_compress
        Operation.VIDEO_SPEED -> R.string.vop_speed
        Operation.VIDEO_CONVERT -> R.string.vop_convert
        Operation.VIDEO_EXTRACT_AUDIO -> R.string.vop_extract
        Operation.AUDIO_COMPRESS_INPLACE -> R.string.op_compress
        Operation.AUDIO_CSV -> R.string.op_csv
        Operation.AUDIO_RENAME -> R.string.op_rename
        Operation.AUDIO_SERIES -> R.string.op_series
        Operation.AUDIO_BATCH_SPBT -> R.string.op_batch
        Operation.AUDIO_JOC_SORT -> R.string.op_joc
        Operation.VIDEO_TRIM -> R.string.vop_trim
        Operation.VIDEO_MERGE -> R.string.vop_merge
        Operation.VIDEO_RENAME -> R.string.vop_rename
        Operation.VIDEO_CSV -> R.string.vop_csv
        // Session operations have no title of their own; the app name is used.
        Operation.SCAN_SESSION, Operation.DUP_SESSION, Operation.COMPARE_SESSION -> R.string.app_name
    })

    // ─── Metrics sessions ────────────────────────────────────────────────────
    // Persist a lightweight session record: created RUNNING or DONE with the
    // given total, outputFolderUri = the folder, and the second folder (if any)
    // encoded in params_json.

    suspend fun createSessionJob(
        op: Operation, folderUri: String, folderUriB: String = "",
        total: Int = 0, titleText: String, running: Boolean = false
    ): Long {
        // The second folder is stored only when given; otherwise params is an empty JSON object.
        val params = if (folderUriB.isNotEmpty())
            org.json.JSONObject().put("folderUriB", folderUriB).toString() else "{}"
        return dao.insertJob(JobEntity(
            type = op.name, title = titleText, paramsJson = params,
            outputFolderUri = folderUri, total = total, completed = 0,
            status = if (running) "RUNNING" else "DONE",
            createdAt = System.currentTimeMillis()
        ))
    }

    suspend fun finishSessionJob(jobId: Long, total: Int) {
        dao.finishSessionJob(jobId, "DONE", total)
    }
}
