/*
 * Runs one stored media-processing job as a WorkManager CoroutineWorker. doWork loads the job by
 * the id in the input data, prepares the foreground notification and the item rows, and picks a
 * runner by the job's Operation. runPerFile handles the per-file operations one item at a time
 * through ProcessingExecutor, using nextPendingItem. The merge, CSV, series, rename and JOC
 * runners each act on the job's items as a group. Every runner records item and job status and log
 * lines through the DAO, and doWork then calls postCompletion to build the summary report and
 * notification. Output folders come from resolveOutput: a real directory beside the input when
 * all-files access allows it, otherwise a SAF sibling folder.
 */
package com.garsario.work

import android.app.Notification
import android.content.Context
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.documentfile.provider.DocumentFile
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.garsario.GarsaRioApp
import com.garsario.R
import com.garsario.core.AppLocale
import com.garsario.core.CsvExporter
import com.garsario.core.FileLog
import com.garsario.core.MediaProbe
import com.garsario.core.ai.AiProvider
import com.garsario.core.ffmpeg.FfmpegEngine
import com.garsario.core.joc.JocFileRef
import com.garsario.core.model.JobParams
import com.garsario.core.model.Operation
import com.garsario.core.naming.ArabicEpisode
import com.garsario.core.naming.SeriesDetector
import com.garsario.core.storage.OutputDir
import com.garsario.core.storage.StorageAccess
import com.garsario.data.db.JobEntity
import com.garsario.data.db.LogLineEntity
import com.garsario.data.saf.MediaRef
import com.garsario.data.saf.SafRepository
import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * يجري المهمة في الخلفية. مقاوم للقتل/إعادة التشغيل:
 * يعاود الاستئناف من النقطة المخزّنة (completed).
 */
class ProcessingWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    /**
     * KEY_JOB_ID is read from inputData in doWork. KEY_STATUS and KEY_PERCENT are the
     * progress-data keys that notify() publishes through setProgress.
     */
    companion object {
        const val KEY_JOB_ID = "job_id"
        const val KEY_PERCENT = "percent"         // مخرج/تقدم: النسبة
        const val KEY_CURRENT_ITEM = "current"    // تقدم: العنصر الحالي
        const val KEY_TOTAL_ITEMS = "total"       // تقدم: الإجمالي
        const val KEY_STATUS = "status"           // تقدم: نص الحالة
        private const val POLL_MS = 400L
    }

    /**
     * Casts applicationContext to GarsaRioApp, which throws ClassCastException if the application
     * is any other class. Because it is lazy, the cast happens on first use inside a method rather
     * than while the worker is being constructed.
     */
    val graph by lazy { (applicationContext as GarsaRioApp).graph }
    /**
     * This is a getter with no backing field, so graph.dao is read again on every access.
     */
    val dao get() = graph.dao

    /**
     * Supplies the initial foreground notification: the notif_processing string with 0 of 0
     * progress. The notification channel is ensured before the notification is built.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo {
        Notifications.ensureChannel(applicationContext)
        // الإشعار المُقدَّم مع بدء الخدمة داخل التطبيق.
        val notif = Notifications.build(
            applicationContext,
            AppLocale.wrap(applicationContext).getString(R.string.notif_processing),
            0,
            0
        )
        // Service types and the three-argument ForegroundInfo constructor are only used from API
        // 29. Id 1001 is the same one foreground() uses, so later progress updates replace this
        // notification instead of adding a second one.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            ForegroundInfo(1001, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        else ForegroundInfo(1001, notif)
    }

    override suspend fun doWork(): Result {
        // If the key is missing, the id defaults to -1. When getJob finds no row, the work ends as
        // success, so WorkManager schedules no retry for an id that cannot be processed.
        val jobId = inputData.getLong(KEY_JOB_ID, -1L)
        val job = dao.getJob(jobId) ?: run {
            FileLog.e("Worker", "doWork: لا توجد مهمة #$jobId")
            return Result.success()
        }
        // A job already DONE returns before its foreground notification, items or status are
        // touched.
        if (job.status == "DONE") {
            // WorkManager قد يعيد تشغيل مهمة مكتملة — لا تكرّر
            FileLog.i("Worker", "المهمة #$jobId مكتملة بالفعل — تجاهل")
            return Result.success()
        }
        FileLog.i("Worker", "بدء doWork للمهمة #$jobId (${job.type}) ${job.completed}/${job.total} runAttempt=$runAttemptCount")
        // The first notification shows the completed count stored from any earlier run, so a
        // resumed job starts at its real progress.
        safeSetForeground(foreground(job.title, dao.completedCount(jobId), job.total))
        // This has to run before any runner, because runPerFile takes work only from
        // nextPendingItem.
        dao.resetRunningItems(jobId) // أي عنصر RUNNING يتيم يعود PENDING
        dao.updateJobStatus(jobId, "RUNNING", dao.completedCount(jobId))

        // valueOf throws IllegalArgumentException when job.type is not the name of an Operation
        // constant, and that exception leaves doWork.
        val op = Operation.valueOf(job.type)
        // Only the listed operations have their own runners. Every other Operation, for example
        // compress, convert, speed or trim, goes through runPerFile and ProcessingExecutor.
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
        // Runs after every runner that returns normally. If cancellation is rethrown out of a
        // runner, this line is not reached. postCompletion itself reports nothing unless the
        // stored status is DONE or FAILED.
        postCompletion(jobId, job.title)
        // عدّاد إعلاني: لا يزيد إلا عند نجاح نهائي (لا عند إعادة المحاولة)
        if (result is Result.Success) runCatching { graph.settings.bumpAdDoneCount() }
        // The ad counter sits inside runCatching, so a failure in the settings store cannot change
        // the result WorkManager receives.
        return result
    }

    /**
     * Works through pending items one at a time, commits each outcome to the database before
     * fetching the next item, and stops early only when there is no output folder or the disk is
     * full.
     */
    private suspend fun runPerFile(jobId: Long, job: JobEntity, op: Operation): Result {
        // In-place output is forced for AUDIO_COMPRESS_INPLACE, otherwise it is
        // flagged inside the job params.
        val inPlace = op == Operation.AUDIO_COMPRESS_INPLACE ||
            runCatching { JobParams.fromJson(job.paramsJson).inPlace }.getOrDefault(false)

        // In-place jobs write into a cache subdirectory. Other jobs get a folder named after the
        // input plus the operation's label; for AUDIO_COMPRESS the input "Music" becomes "Music
        // مضغوط". Only resolveOutput can return null, so only that branch reaches the failure
        // path.
        val outputDir = if (inPlace) {
            OutputDir.Real(File(applicationContext.cacheDir, "inplace"))
        } else {
            resolveOutput(Uri.parse(job.outputFolderUri), outputFolderName(op))
        } ?: run {
            // With no output folder, the job is marked FAILED with 0 completed and its items keep
            // the status they had.
            log(jobId, "✗ تعذّر إنشاء مجلد الإخراج")
            dao.updateJobStatus(jobId, "FAILED", 0)
            return Result.failure()
        }

        // One executor instance serves every item in this run.
        val executor = ProcessingExecutor(applicationContext, graph)
        // Each item is marked RUNNING before its work starts. If the process is killed mid-item,
        // the row is left RUNNING, and resetRunningItems in the next doWork picks it up.
        while (true) {
            val item = dao.nextPendingItem(jobId) ?: break
            dao.updateItem(item.id, "RUNNING", 0, null)
            log(jobId, "▶ ${item.displayName}")
            FileLog.i("Item", "بدء #${item.id} ${item.displayName}")

            // Output size reported by the executor for this item.
            val capturedSizeOut = Ref.LongRef()
            // The result is a pair of a success flag and an error text. Any exception other than
            // cancellation becomes (false, message or class name), so one bad file fails only its
            // own row and the loop moves on.
            val result = try {
                runItem({ onProgress, onLog ->
                    RunPerFileResult(executor, job, item, outputDir, capturedSizeOut)(onProgress, onLog)
                }, jobId, item)
            } catch (c: CancellationException) {
                // Rethrowing leaves the item RUNNING and the job status unchanged, so the next run
                // can resume from this item.
                FileLog.i("Item", "توقّف أثناء ${item.displayName} — يبقى للاستئناف")
                throw c // let WorkManager cancel the work
            } catch (e: Exception) {
                // The message falls back to the exception's class name because getMessage can be
                // null.
                FileLog.e("Item", "استثناء على ${item.displayName}", e)
                false to (e.message ?: e.javaClass.simpleName)
            }

            if (result.first) {
                dao.updateItem(item.id, "DONE", 100, null)
                // An output size is stored only when the executor reported a positive value;
                // otherwise the row keeps its existing sizeOut.
                if (capturedSizeOut.element > 0L) dao.updateItemSizeOut(item.id, capturedSizeOut.element)
                log(jobId, "✔ ${item.displayName}")
                FileLog.i("Item", "نجح #${item.id} ${item.displayName}")
            } else {
                // The stored and logged text is the translated message, capped at 400 characters.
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
                    // The no-space classification is made on the raw error text, not the
                    // translated one. Items not yet reached keep their pending status, and the
                    // completed count stays as it is.
                    log(jobId, "⏹ توقّفت العملية — لا توجد مساحة كافية على الجهاز")
                    dao.updateJobStatus(jobId, "FAILED", dao.completedCount(jobId))
                    return Result.failure()
                }
            }

            // The count is re-read from the database after each item rather than kept in memory,
            // so the job row and notification match what a restarted run would see.
            val completed = dao.completedCount(jobId)
            dao.updateJobStatus(jobId, "RUNNING", completed)
            safeSetForeground(foreground(job.title, completed, job.total))
        }

        // The job ends DONE even when some items FAILED. Those failures remain visible in the item
        // rows and in the postCompletion report.
        val finalCompleted = dao.completedCount(jobId)
        dao.updateJobStatus(jobId, "DONE", finalCompleted)
        log(jobId, "✅ اكتملت العملية")
        FileLog.i("Worker", "اكتملت المهمة #$jobId")
        return Result.success()
    }

    /**
     * With the default progress of -1 the bar is indeterminate. coerceAtLeast(0) keeps the value
     * passed to setProgress non-negative. The builder posts to the "processing" channel id.
     */
    private fun notification(progress: Int = -1, text: String = "معالجة الوسائط في الخلفية"): Notification {
        return NotificationCompat.Builder(applicationContext, "processing")
            .setContentTitle("GarsaRio")
            .setContentText(text)
            .setSmallIcon(applicationContext.applicationInfo.icon)
            .setProgress(100, progress.coerceAtLeast(0), progress < 0)
            .setOngoing(true)
            .build()
    }

    private suspend fun runCsv(jobId: Long, outputFolderUri: String, title: String): Result {
        // Exports every item of the job into one CSV, whatever each item's status, and then
        // resolves the "CSV" output folder.
        val items = dao.getItems(jobId)
        val csv = CsvExporter.exportAudio(applicationContext, graph.engine, items) { }
        val out = resolveOutput(Uri.parse(outputFolderUri), "CSV") ?: run {
            dao.updateJobStatus(jobId, "FAILED", 0)
            return Result.failure()
        }
        // An empty relativePath writes the file directly into the output folder. The temporary CSV
        // is deleted right after the write.
        val ok = out.write(graph.saf, relativePath = "", name = csv.name, mime = "text/csv", src = csv)
        csv.delete()
        // All rows share the single write result: each is marked DONE or FAILED together, and the
        // completed count is items.size either way.
        items.forEach { dao.updateItem(it.id, if (ok) "DONE" else "FAILED", 100, null) }
        dao.updateJobStatus(jobId, if (ok) "DONE" else "FAILED", items.size)
        log(jobId, if (ok) "✅ تم تصدير CSV" else "✗ فشل تصدير CSV")
        return if (ok) Result.success() else Result.failure()
    }

    /** دمج: يُعالج كل الملفات دفعة واحدة إلى ملف واحد. */
    private suspend fun runMerge(jobId: Long, job: JobEntity): Result {
        // A job with no items finishes DONE at once, so items.first() below is never called on an
        // empty list.
        val items = dao.getItems(jobId)
        if (items.isEmpty()) {
            dao.updateJobStatus(jobId, "DONE", 0)
            return Result.success()
        }
        val params = JobParams.fromJson(job.paramsJson)
        val out = resolveOutput(Uri.parse(job.outputFolderUri), "مدمج") ?: run {
            dao.updateJobStatus(jobId, "FAILED", 0)
            return Result.failure()
        }

        // Merging is a single step, so every row goes RUNNING together and gets the final status
        // together.
        items.forEach { dao.updateItem(it.id, "RUNNING", 0, null) }
        // The summed duration is passed to RunMerge as its total duration. Any file whose duration
        // cannot be read counts as 0. For example, files of 60 s, unreadable and 30 s give 90 s.
        val totalDur = items.sumOf { runCatching { graph.engine.durationMs(FfmpegEngine.safRead(it.inputUri)) }.getOrDefault(0L) }
        // The temporary file name includes the job id, so different jobs use different cache
        // files.
        val tmp = File(applicationContext.cacheDir, "merge_$jobId.mp3")

        log(jobId, "▶ دمج ${items.size} ملف")
        // The && short-circuits: the write is attempted only when runItem reports success. runItem
        // is given the first item as the item it reports against. The output name carries the
        // current milliseconds, so a repeated merge gets a new file name.
        val merged = runItem({ onPct, onLog ->
            RunMerge(items, this, tmp, params, totalDur)({ onPct(it) }, onLog)
        }, jobId, items.first()).first &&
            out.write(graph.saf, relativePath = "", name = "مدمج_${System.currentTimeMillis()}.mp3", mime = "audio/mpeg", src = tmp)
        // The temporary file is deleted whatever the merge or write result.
        tmp.delete()

        items.forEach { dao.updateItem(it.id, if (merged) "DONE" else "FAILED", 100, null) }
        dao.updateJobStatus(jobId, if (merged) "DONE" else "FAILED", items.size)
        log(jobId, if (merged) "✅ تم الدمج" else "✗ فشل الدمج")
        return if (merged) Result.success() else Result.failure()
    }

    /** رتّب السلاسل: يكتشف الحلقات من أسماء الملفات ويضعها في مجلدات. */
    private suspend fun runSeries(jobId: Long, job: JobEntity): Result {
        // Groups the audio files into series folders under the output tree and moves each file
        // there, renaming it to a standard episode name when its number is unambiguous.
        val items = dao.getItems(jobId)
        // مُدخَل السلاسل = العناصر ذات relativePath الفارغ فقط.
        val inputRefs = items.filter { it.relativePath.isBlank() }.map {
            // Each MediaRef gets a fixed audio/mpeg type and zero sizes. Only the uri, name and
            // relativePath come from the row.
            MediaRef(it.inputUri, it.displayName, "audio/mpeg", 0L, 0L, it.relativePath)
        }
        val rootTree = Uri.parse(job.outputFolderUri)
        // Names of subfolders already in the tree are passed to SeriesDetector.group. A folder
        // without a name is passed as an empty string.
        val existingNames = graph.saf.listSubfolders(rootTree).map { it.name ?: "" }
        val groups = SeriesDetector.group(inputRefs, existingNames)

        // عدّ الملفات المنقولة فورياً والمنسوخة.
        var moduleFast = 0
        // Neither counter includes FAILED moves. They only feed the closing log line.
        var moduleCopied = 0
        // Collects every row that a group touched, so the final loop can set all remaining rows to
        // DONE.
        val handledIds = HashSet<Long>()

        // Each entry pairs a series folder name with the MediaRefs in that series.
        for ((name, items2) in groups) {
            // When the series folder cannot be created, that whole group is skipped and its items
            // are marked FAILED.
            val folder = graph.saf.ensureOutputDir(rootTree, name)
            // This is checked once per group, before any file in the group is moved.
            if (folder == null) {
                for (i in items2) {
                    // Rows are matched back to MediaRefs by inputUri. first throws
                    // NoSuchElementException if no row has that uri.
                    val row = items.first { it.inputUri == i.uri }
                    // A row already DONE from an earlier run keeps its status, and it still counts
                    // as handled.
                    if (row.status != "DONE") dao.updateItem(row.id, "FAILED", 100, "folder create failed")
                    handledIds.add(row.id)
                }
                log(jobId, "✗ $name")
                continue
            }
            // إن كانت الأرقام المُكتشفة مكرّرة (مثل 1 و 1) نُبقي الأسماء الأصلية
            // لأن إعادة التسمية تجعلها متطابقة.
            val detectedNumbers = items2.mapNotNull { ArabicEpisode.detectNumber(it.name) }
            // Only the largest detected number sets the padding width, with the group size as the
            // fallback: numbers 3, 12 and 7 give widthFor(12). For duplicates, numbers [1, 1, 2]
            // give a list size of 3 against a set size of 2, so every file in that group keeps its
            // original name.
            val maxNum = detectedNumbers.maxOrNull() ?: items2.size
            val width = ArabicEpisode.widthFor(maxNum)
            val hasCollision = detectedNumbers.size != detectedNumbers.toSet().size

            log(jobId, "📁 $name (${items2.size})")
            for (i in items2) {
                val itemRow = items.first { it.inputUri == i.uri }
                // An item moved before a restart stays DONE; its old uri no longer exists.
                if (itemRow.status == "DONE") { handledIds.add(itemRow.id); continue }
                val detNum = ArabicEpisode.detectNumber(i.name)
                // The extension is the text after the last dot. A name with no dot gets "mp3".
                val ext = i.name.substringAfterLast('.', "mp3")
                // عند التكرار أو غياب الرقم نُبقي الاسم الأصلي.
                val targetName = if (detNum != null && !hasCollision)
                    ArabicEpisode.standardName(name, detNum, width, ext) else i.name
                // النتيجة: نقل سريع أو نسخ أو فشل.
                val outcome = graph.saf.moveUriInto(i.uri, folder, targetName, "audio/mpeg", rootTree)
                // FAST and COPIED feed the two counters. Every outcome except FAILED counts as
                // success.
                when (outcome) {
                    SafRepository.MoveOutcome.FAST -> moduleFast++
                    SafRepository.MoveOutcome.COPIED -> moduleCopied++
                    else -> {}
                }
                // A failed move stores no error text, only the FAILED status.
                val ok = outcome != SafRepository.MoveOutcome.FAILED
                dao.updateItem(itemRow.id, if (ok) "DONE" else "FAILED", 100, null)
                // سجّل الاسم الجديد عند تغيّره فعلاً.
                if (ok && targetName != i.name) log(jobId, "  ✔ ${i.name} → $targetName")
                handledIds.add(itemRow.id)
                val done = dao.completedCount(jobId)
                dao.updateJobStatus(jobId, "RUNNING", done)
            }
        }
        // أخبر المستخدم بعدد الملفات المنقولة فورياً والمنسوخة عند حدوث نسخ.
        if (moduleCopied > 0) {
            log(jobId, "ℹ نُقل $moduleFast ملف فورياً، و$moduleCopied بالنسخ (المزوّد لا يدعم النقل السريع)")
        }
        // العناصر التي لم تُعالَج في أي سلسلة تُعلَّم منتهية.
        for (orphan in items.filter { it.id !in handledIds }) {
            // Besides groups the detector did not cover, this includes every row with a non-blank
            // relativePath, since those rows were never passed to the detector. All of them become
            // DONE without being moved.
            dao.updateItem(orphan.id, "DONE", 100, null)
        }
        dao.updateJobStatus(jobId, "DONE", dao.completedCount(jobId))
        log(jobId, "✅ اكتمل كشف السلاسل (${groups.size} سلسلة)")
        return Result.success()
    }

    // Proposes new names for the job's items, renames the documents and reports progress.
    private suspend fun runRename(
        jobId: Long,
        job: JobEntity
    ): Result {
        // Items renamed before a restart stay DONE; their old uris no longer exist.
        val items = dao.getItems(jobId).filter { it.status != "DONE" }
        // Keys are display names. A forced entry takes precedence over the regex-based name for
        // that item.
        val forcedMap = JobParams.fromJson(job.paramsJson).forcedRenameMap

        // ---- مرحلة 1: احسب أسماء المقترحة من regex (بلا تغيير ملفات) ----
        val proposals = items.map { item ->
            val forced = forcedMap[item.displayName]
            // No file changes in this phase. Each item is paired with a proposed name or null; for
            // example, when extractAndClean finds a number, the name is buildName(num, base, ext),
            // where ext is empty if the name has no dot.
            item to if (forced != null) forced else run {
                val (num, base) = ArabicEpisode.extractAndClean(item.displayName)
                if (num != null) {
                    val ext = item.displayName.substringAfterLast('.', "")
                    ArabicEpisode.buildName(num, base, ext)
                } else null
            }
        }

        // ---- مرحلة 2: ملفات regex فشلت → اسأل AI عن نمط مشترك ----
        val missed = proposals.filter { it.second == null }.map { it.first }
        // The AI is asked only when at least one name has no proposal, and it is asked once for
        // all such names together.
        val aiPattern = if (missed.isNotEmpty()) fetchAiPattern(missed.map { it.displayName }) else null
        if (aiPattern != null) log(jobId, "🤖 نمط AI: ${aiPattern.pattern}")

        // ---- مرحلة 3: نفّذ إعادة التسمية ----
        for ((item, proposedName) in proposals) {
            // Renames run one at a time, and each row is committed before the next item starts.
            dao.updateItem(item.id, "RUNNING", 0, null)

            // The order of precedence is: the phase-1 proposal, then the shared AI pattern,
            // otherwise null.
            val newName: String? = if (proposedName != null) proposedName
                else if (aiPattern != null) {
                    val (num, base) = ArabicEpisode.extractWithPattern(item.displayName, aiPattern)
                    if (num != null) ArabicEpisode.buildName(num, base, item.displayName.substringAfterLast('.', ""))
                    else null
                } else null

            // A name that cannot be worked out leaves the file untouched but still marks the row
            // DONE, so skipped files count toward completed.
            if (newName == null) {
                // ما أدري — ما نلمسه
                dao.updateItem(item.id, "DONE", 100, null)
                log(jobId, "• تُرك: ${item.displayName}")
            } else {
                // renameDocument reports success as a Boolean. On failure the row gets a fixed
                // error text.
                val ok = graph.saf.renameDocument(item.inputUri, newName)
                dao.updateItem(item.id, if (ok) "DONE" else "FAILED", 100,
                    if (ok) null else "rename failed")
                log(jobId, if (ok) "✔ ${item.displayName} → $newName" else "✗ ${item.displayName}")
            }
            val done = dao.completedCount(jobId)
            dao.updateJobStatus(jobId, "RUNNING", done)
        }

        val done = dao.completedCount(jobId)
        dao.updateJobStatus(jobId, "DONE", done)
        log(jobId, "✅ اكتملت إعادة التسمية")
        return Result.success()
    }

    /** Fetches an AI-suggested regex for the missed names, if a non-local provider and an API key are set. */
    private suspend fun fetchAiPattern(missedNames: List<String>): Regex? {
        // Each step can end with null: the LOCAL provider, a blank API key, a failed suggestRegex
        // result, or a pattern that Regex rejects. The settings flows are read only for their
        // first value.
        val g = graph
        val provider = AiProvider.from(g.settings.aiProvider.first())
        if (provider == AiProvider.LOCAL) return null
        val key = g.settings.apiKey.first()
        if (key.isBlank()) return null
        val regexStr = g.ai.suggestRegex(provider, key, missedNames).getOrNull() ?: return null
        // runCatching absorbs the PatternSyntaxException that Regex throws for invalid syntax.
        return runCatching { Regex(regexStr) }.getOrNull()
    }

    /** Exports a CSV describing the job's source videos to the output folder. */
    private suspend fun runCsvVideo(jobId: Long, outputFolderUri: String): Result {
        // Follows the same sequence as runCsv, but uses exportVideo and its own log text. The
        // export progress callback does nothing.
        val items = dao.getItems(jobId)
        val csv = CsvExporter.exportVideo(
            applicationContext, graph.engine, items,
        ) { /* per-file progress is ignored here */
        }
        val outTreeUri = Uri.parse(outputFolderUri)
        val resolved = resolveOutput(outTreeUri, "CSV")
        if (resolved == null) {
            dao.updateJobStatus(jobId, "FAILED", 0)
            return Result.failure()
        }
        val saf = graph.saf
        // Arguments are positional here: relativePath "", then the name, the mime type and the
        // source file.
        val written = resolved.write(saf, "", csv.name, "text/csv", csv)
        csv.delete()
        items.forEach {
            dao.updateItem(it.id, if (written) "DONE" else "FAILED", 100, null)
        }
        dao.updateJobStatus(
            jobId, if (written) "DONE" else "FAILED", items.size,
        )
        log(jobId, if (written) "✅ تم تصدير CSV للفيديو" else "✗ فشل التصدير")
        return if (written) Result.success() else Result.failure()
    }

    /** يضبط تقدم الإشعار المرئي (إشعار المراقبة) */
    private suspend fun notify(text: String, percent: Int) {
        // Publishes the status text and percent as WorkManager progress data, then shows the same
        // text in the foreground notification as percent out of 100.
        setProgress(workDataOf(KEY_STATUS to text, KEY_PERCENT to percent))
        safeSetForeground(foreground(text, percent, 100))
    }

    // === دمج الفيديوهات: مسار خاص (ملف واحد من عدة ملفات) ===

    private suspend fun runMergeVideo(jobId: Long, job: JobEntity): Result {
        // Mirrors runMerge for video: a single MP4 is built from all items, and all rows share its
        // result.
        val items = dao.getItems(jobId)
        if (items.isEmpty()) { dao.updateJobStatus(jobId, "DONE", 0); return Result.success() }
        val params = JobParams.fromJson(job.paramsJson)

        val outUri = Uri.parse(job.outputFolderUri)
        val out = resolveOutput(outUri, "مدمج") ?: run {
            dao.updateJobStatus(jobId, "FAILED", 0); return Result.failure()
        }

        items.forEach { dao.updateItem(it.id, "RUNNING", 0, null) }
        // Unlike runMerge, this catches Throwable, so errors are also counted as a zero duration.
        val totalDurMs = items.sumOf { try { graph.engine.durationMs(FfmpegEngine.safRead(it.inputUri)) } catch (_: Throwable) { 0L } }
        val tmp = File(applicationContext.cacheDir, "vmerge_${jobId}.mp4")

        log(jobId, "▶ دمج ${items.size} فيديو")
        // runItem's own progress callback is ignored. RunMergeVideo's percent goes to notify,
        // which is a suspend function, so it is called through runBlocking; that blocks the
        // reporting thread until the progress and notification updates finish.
        val r = runItem({ _, onLog ->
            RunMergeVideo(items, this, tmp, params, totalDurMs)({ pct ->
                kotlinx.coroutines.runBlocking {
                    // The engine reports a whole percentage.
                    val progress = pct
                    notify("دمج الفيديوهات ${progress}%", progress)
                }
            }, onLog)
        }, jobId, items.first())

        // As in runMerge, the file is written only when runItem succeeded, and the temporary file
        // is deleted either way.
        val finalOk = r.first && out.write(graph.saf,
            relativePath = "",
            name = "مدمج_${System.currentTimeMillis()}.mp4",
            mime = "video/mp4",
            src = tmp)
        tmp.delete()
        items.forEach { dao.updateItem(it.id, if (finalOk) "DONE" else "FAILED", 100, null) }
        dao.updateJobStatus(jobId, if (finalOk) "DONE" else "FAILED", items.size)
        log(jobId, if (finalOk) "✅ تم دمج الفيديو" else "✗ فشل الدمج")
        return if (finalOk) Result.success() else Result.failure()
    }

    /**
     * يُسجّل تقرير الاكتمال ويُظهر الإشعار عند انتهاء المهمة (نجاحاً أو فشلاً)؛ الأخطاء تُسجَّل فقط.
     */
    private suspend fun postCompletion(jobId: Long, title: String) {
        // Every failure inside is caught and only logged, so reporting can never change the work
        // result. The returns inside end postCompletion itself, because runCatching is inline.
        runCatching {
            // The job is re-read so the status and completed count reflect what the runner stored.
            val job = dao.getJob(jobId) ?: return
            if (job.status != "DONE" && job.status != "FAILED") return

            val items = dao.getItems(jobId)
            val done = items.count { it.status == "DONE" }
            val failed = items.count { it.status == "FAILED" }

            // Only DONE rows with both sizes positive enter the size totals. Rows without sizes
            // still appear in the done and failed counts.
            val withSizes = items.filter { it.status == "DONE" && it.sizeIn > 0 && it.sizeOut > 0 }
            val totalIn = withSizes.sumOf { it.sizeIn }
            val totalOut = withSizes.sumOf { it.sizeOut }
            val context = AppLocale.wrap(applicationContext)
            val report = if (withSizes.isNotEmpty() && totalIn > 0) {
                // The saving is computed with integer division. For example, 1000 bytes in and 250
                // out give 750*100/1000 = 75. An output larger than the input gives a negative
                // percentage.
                val pct = ((totalIn - totalOut) * 100 / totalIn).toInt()
                context.getString(R.string.report_line, done, failed, formatBytes(totalIn), formatBytes(totalOut), pct)
            } else context.getString(R.string.report_count_only, done, failed)
            val reportLine = "\uD83D\uDCCA $report"
            log(jobId, reportLine)

            // The completed value comes from the job row, while failed is counted from the item
            // rows.
            Notifications.notifyComplete(
                applicationContext, jobId, title,
                job.completed, job.total, failed, report
            )
            FileLog.i("Report", "#$jobId $report")
        }.onFailure { FileLog.e("Worker", "فشل تقرير/إشعار الاكتمال", it) }
    }

    /**
     * Divides by 1024 until the value is under 1024 or the unit is GB. For example, 1536 gives
     * "1.5 KB" and 5 TiB gives "5120.0 GB". Locale.US fixes the decimal separator as a dot. Any
     * value of zero or below prints "0".
     */
    private fun formatBytes(b: Long): String {
        if (b <= 0L) return "0"
        val units = arrayOf("B", "KB", "MB", "GB")
        var v = b.toDouble(); var i = 0
        while (v >= 1024 && i < units.size - 1) { v /= 1024; i++ }
        return "%.1f %s".format(Locale.US, v, units[i])
    }

    // ── JOC — ترتيب رقمي + شجرة المجلدات (File Mode: جذر الكارت كامل) ──────
    private suspend fun runJocSort(jobId: Long, job: JobEntity): Result = coroutineScope {
        val items = dao.getItems(jobId)
        val params = com.garsario.core.model.JobParams.fromJson(job.paramsJson)
        // Passed to computeOutcome as its numbering option.
        val jocAddNumbers = params.jocAddNumbers
        // ترتيب الـ JOC يعمل على الكارت كاملاً (لا "مجلد إدخال" منفصل):
        // كل ملفات الكارت تُحلَّل وتُرقَّم وتُعاد تسميتها في المواقع نفسها،
        // وتُبنى شجرة المجلدات من الجذر وتُكتب إليه joc_tree.txt.
        val treeUri = Uri.parse(job.outputFolderUri)
        // Internal storage only produces an informational log line; processing continues.
        if (!StorageAccess.isExternalVolume(treeUri)) {
            log(jobId, "ℹ️ ذاكرة داخلية — سيُطبَّق الترقيم المتصل وإعادة التسمية على كل الملفات")
        }
        // File mode needs all-files access and a real directory whose listFiles is not null.
        // Otherwise root is null and the SAF DocumentFile is used.
        val useFile = StorageAccess.hasAllFiles(applicationContext)
        val root = if (useFile) StorageAccess.realDir(treeUri)?.takeIf { it.listFiles() != null } else null
        val rootDoc = DocumentFile.fromTreeUri(applicationContext, treeUri) // مسار SAF احتياطي
        // When neither access path exists, every item is marked FAILED and nothing is written.
        if (root == null && rootDoc == null) {
            log(jobId, "✗ تعذّر الوصول للكارت"); items.forEach { dao.updateItem(it.id, "FAILED", 0, "card not accessible") }
            dao.updateJobStatus(jobId, "FAILED", 0); return@coroutineScope Result.failure()
        }

        // An UNLIMITED channel never suspends on send, so computeOutcome on the IO dispatcher can
        // emit events without waiting for the database writer.
        val jocLogger = Channel<String>(Channel.UNLIMITED)
        val jocLogWriter = launch { logJocEvents(jocLogger, jobId, job) }

        // The scan, numbering and renaming all run on Dispatchers.IO, and the result holds the
        // snapshot, tree, CSV, reports and counts.
        val outcome = withContext(Dispatchers.IO) {
            computeOutcome(
                root,
                jocAddNumbers,
                rootDoc,
                jocLogger
            )
        }

        // Closing the channel and then joining makes sure every queued event is logged before the
        // report lines below.
        jocLogger.close()
        jocLogWriter.join()

        // حفظ لقطة الملفات ومخرجات الشجرة والترتيب
        runCatching {
            // The snapshot JSON is built by hand with jsonStr. If any write in this block fails,
            // the remaining writes in the block are skipped and only an error is logged.
            val snapDir = File(applicationContext.filesDir, "joc_snapshots").apply { mkdirs() }
            val snapJson = outcome.snapshot.entries.joinToString(",\n", "{\n", "\n}") {
                "  ${jsonStr(it.key)}: ${jsonStr(it.value)}"
            }
            File(snapDir, "job_$jobId.json").writeText(snapJson)
            if (root != null) {
                File(root, "joc_tree.txt").writeText(outcome.tree)
                // The CSV and text reports start with U+FEFF, the Unicode byte order mark, ahead
                // of UTF-8 text.
                File(root, "joc_order.csv").writeText("\uFEFF" + outcome.csv, Charsets.UTF_8)
            } else if (rootDoc != null) {
                writeDocText(rootDoc, "joc_tree.txt", "text/plain", outcome.tree)
                writeDocText(rootDoc, "joc_order.csv", "text/csv", "\uFEFF" + outcome.csv)
            }
        }.onFailure { FileLog.e("JOC", "فشل حفظ المخرجات", it) }

        // The report is saved in its own runCatching, so a failure in the tree or snapshot writes
        // does not stop it.
        val report = buildJocReport(outcome.report)
        runCatching {
            if (root != null) File(root, "joc_report.txt").writeText("\uFEFF$report", Charsets.UTF_8)
            else if (rootDoc != null) writeDocText(rootDoc, "joc_report.txt", "text/plain", "\uFEFF$report")
        }.onFailure {
            FileLog.e("JOC", "فشل حفظ التقرير", it)
        }
        log(jobId, "📋 التقرير (محفوظ في joc_report.txt):\n$report")
        // The playback list is written and logged only when computeOutcome produced one.
        if (outcome.playbackReport.isNotEmpty()) {
            runCatching {
                if (root != null) File(root, "joc_playback.txt").writeText("\uFEFF${outcome.playbackReport}", Charsets.UTF_8)
                else if (rootDoc != null) writeDocText(rootDoc, "joc_playback.txt", "text/plain", "\uFEFF${outcome.playbackReport}")
            }.onFailure { FileLog.e("JOC", "فشل حفظ قائمة التشغيل", it) }
            log(jobId, "🎵 قائمة التشغيل (محفوظة في joc_playback.txt):\n${outcome.playbackReport}")
        }

        log(jobId, "🌳 شجرة الترتيب:\n${outcome.tree}")
        log(
            jobId,
            "✅ رُتّب ${outcome.ordered} ملف · تالف ${outcome.corruptFiles} " +
                "· مجلدات فارغة ${outcome.emptyDirs}"
        )

        // Every item row becomes DONE and the job completes with items.size, whatever the corrupt
        // or empty counts are.
        items.forEach { dao.updateItem(it.id, "DONE", 100, null) }
        dao.updateJobStatus(jobId, "DONE", items.size)
        Result.success()
    }

    /**
     * Builds a text table with one probed row per file and a totals line. Inside it, dur(3725000)
     * gives "1:02:05" and dur(65000) gives "1:05".
     */
    private fun buildJocReport(refs: List<JocFileRef>): String {
        // يحوّل المدة بالملّي ثانية إلى h:mm:ss أو m:ss
        fun dur(ms: Long): String {
            val s = ms / 1000
            val h = s / 3600; val m = (s % 3600) / 60; val sec = s % 60
            return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, sec)
                   else String.format(Locale.US, "%d:%02d", m, sec)
        }

        // An empty list returns a fixed message and nothing is probed.
        if (refs.isEmpty()) return "لا توجد ملفات لترتيبها."
        val sb = StringBuilder()
        sb.append("تقرير ترتيب JOC — عدد الملفات: ${refs.size}\n")
        sb.append("الرقم | المدة | الحجم | الضغط | الاسم\n")
        sb.append("──────────────────────────────────────────\n")
        var totalSize = 0L; var totalDur = 0L
        for (r in refs) {
            // probe returns a duration in milliseconds and a bitrate in kbps. A bitrate of 0 or
            // below prints a placeholder instead.
            val (d, kbps) = MediaProbe.probe(applicationContext, r.source, r.size)
            totalSize += r.size; totalDur += d
            // The sequence number is zero-padded to three digits, so 7 prints as "007". The other
            // columns are left-padded to fixed widths.
            sb.append("${"%03d".format(Locale.US, r.seq)} | " +
                "${dur(d).padStart(8)} | " +
                "${MediaProbe.humanSize(r.size).padStart(9)} | " +
                "${if (kbps > 0) "${kbps}k" else "؟"}".padStart(5) +
                " | ${r.name}\n")
        }
        sb.append("──────────────────────────────────────────\n")
        sb.append("الإجمالي: ${refs.size} ملف · المدة ${dur(totalDur)} · الحجم ${MediaProbe.humanSize(totalSize)}")
        return sb.toString()
    }

    /**
     * Stages the text in a cache file with the target name, copies it into the SAF directory
     * through writeInto, and then deletes the cache file.
     */
    private fun writeDocText(dir: DocumentFile, name: String, mime: String, text: String) {
        val tmp = File(applicationContext.cacheDir, name)
        tmp.writeText(text, Charsets.UTF_8)
        graph.saf.writeInto(dir, name, mime, tmp)
        tmp.delete()
    }

    /**
     * Backslashes are escaped first so the backslashes added for quotes and newlines are not
     * doubled. For example, a"b becomes "a\"b", with the quotes around it.
     */
    private fun jsonStr(s: String): String =
        "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\""

    /** يُحوّل رسالة الخطأ التقنية إلى سبب واضح بالعربية. */
    private fun friendlyError(raw: String?): String {
        // The first matching rule wins. A null message becomes an unknown-cause text. The
        // corrupt-file rule keeps the raw text in parentheses, the other rules replace it, and
        // unmatched text is returned unchanged.
        val r = raw ?: "سبب غير معروف"
        return when {
            "moov atom not found" in r ||
            "Invalid data found" in r ||
            "Invalid NAL" in r ||
            "Error splitting the input" in r ||
            "misdetection" in r ||
            "could not find codec" in r ->
                "الملف تالف أو غير مكتمل — أعد تنزيله ($r)"
            "No such file" in r || "does not exist" in r ->
                "الملف غير موجود أو نُقل"
            "Permission denied" in r ->
                "لا توجد صلاحية للوصول للملف"
            "No space left" in r ->
                "لا توجد مساحة كافية على الجهاز"
            else -> r
        }
    }

    /** يكتب سطر سجلّ واحد. */
    suspend fun log(jobId: Long, text: String) {
        // Each line gets the current wall-clock time as its timestamp.
        dao.insertLog(
            LogLineEntity(jobId = jobId, ts = System.currentTimeMillis(), text = text)
        )
    }

    /**
     * Builds the progress notification under id 1001, the same id as getForegroundInfo, so each
     * call updates one ongoing notification.
     */
    fun foreground(title: String, current: Int, total: Int): ForegroundInfo {
        val notif = Notifications.build(applicationContext, title, current, total)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(1001, notif,
                android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else ForegroundInfo(1001, notif)
    }

    /**
     * يحدد مجلد الإخراج بجانب مجلد الدخل:
     * - إن توفرت صلاحية كل الملفات وكان للدخل مسار حقيقي → مجلد "<الاسم> <تسمية العملية>"
     *   بجوار المصدر يُكتب فيه مباشرة.
     * - وإلا (SAF) → مجلد شقيق لمجلد الدخل (tree URI).
     */
    private fun resolveOutput(inputTreeUri: Uri, opLabel: String): OutputDir? {
        // مسار مباشر عند توفر كل الملفات
        if (StorageAccess.hasAllFiles(applicationContext)) {
            // With all-files access, the folder is created next to the input's real path: an input
            // at /x/Music with the label "MP3" gives /x/Music MP3. An existing directory is
            // reused.
            val inReal = StorageAccess.realDir(inputTreeUri)
            val parent = inReal?.parentFile
            if (inReal != null && parent != null) {
                val name = inReal.name + " " + opLabel
                val dir = File(parent, name)
                // If mkdirs fails, or the input has no real path or parent, the code falls through
                // to the SAF sibling.
                if (dir.isDirectory || dir.mkdirs()) {
                    FileLog.i("Output", "مجلد بجانب الدخل: ${dir.absolutePath}")
                    return OutputDir.Real(dir)
                }
            }
        }
        // SAF كشقيق لمجلد الدخل (لا يتداخل معه)
        val saf = graph.saf.ensureSiblingOutputDir(inputTreeUri, opLabel)
        if (saf != null) FileLog.i("Output", "مجلد SAF: ${saf.uri}")
        return saf?.let { OutputDir.Saf(it) }
    }

    /** يعيد تسمية العملية المستخدمة في اسم مجلد الإخراج. */
    private fun outputFolderName(op: com.garsario.core.model.Operation): String =
        when (op) {
            // This when is an expression over the enum with no else branch, so every Operation
            // constant needs a case here or the code does not compile. The session operations map
            // to an empty label.
            com.garsario.core.model.Operation.AUDIO_COMPRESS -> "مضغوط"
            com.garsario.core.model.Operation.AUDIO_CONVERT_MP3 -> "MP3"
            com.garsario.core.model.Operation.AUDIO_MERGE -> "مدمج"
            com.garsario.core.model.Operation.AUDIO_SPLIT -> "مقاطع"
            com.garsario.core.model.Operation.AUDIO_JOC_SORT -> "JOC"
            com.garsario.core.model.Operation.AUDIO_RENAME -> "مُسمّاة"
            com.garsario.core.model.Operation.AUDIO_SPEED -> "سرعة"
            com.garsario.core.model.Operation.AUDIO_SILENCE -> "بدون صمت"
            com.garsario.core.model.Operation.AUDIO_LOUDNORM -> "موحّد"
            com.garsario.core.model.Operation.AUDIO_PIPELINE -> "خط الأنابيب"
            com.garsario.core.model.Operation.AUDIO_SERIES -> "سلاسل"
            com.garsario.core.model.Operation.AUDIO_CSV -> "CSV"
            com.garsario.core.model.Operation.AUDIO_BATCH_SPBT -> "دُفعة"
            com.garsario.core.model.Operation.AUDIO_COMPRESS_INPLACE -> "مضغوط"
            com.garsario.core.model.Operation.SCAN_SESSION -> ""
            com.garsario.core.model.Operation.DUP_SESSION -> ""
            com.garsario.core.model.Operation.COMPARE_SESSION -> ""
            com.garsario.core.model.Operation.VIDEO_COMPRESS -> "فيديو مضغوط"
            com.garsario.core.model.Operation.VIDEO_SPEED -> "فيديو سرعة"
            com.garsario.core.model.Operation.VIDEO_TRIM -> "فيديو مقصوص"
            com.garsario.core.model.Operation.VIDEO_CONVERT -> "فيديو محوّل"
            com.garsario.core.model.Operation.VIDEO_EXTRACT_AUDIO -> "صوت مستخرج"
            com.garsario.core.model.Operation.VIDEO_RENAME -> "مُسمّاة"
            com.garsario.core.model.Operation.VIDEO_CSV -> "CSV"
            com.garsario.core.model.Operation.VIDEO_MERGE -> "مدمج"
        }
}
