package com.garsario.work

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.garsario.core.FileLog
import com.garsario.core.storage.StorageAccess
import com.garsario.data.db.JobEntity
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// This file shows part of the class ProcessingWorker. This part runs the JOC sort job:
// it loads the job items, checks access to the output card, sorts the files, saves the
// tree, order and report outputs, and marks the items and the job as done or failed.
// Members used here, declared in other parts:
//   val dao: JobDao
//   private fun buildJocReport(refs: List<JocFileRef>): String
//   private fun writeDocText(dir: DocumentFile, name: String, mime: String, text: String)
//   private fun jsonStr(s: String): String
//   suspend fun log(jobId: Long, text: String)
class ProcessingWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    companion object

    // ── JOC — ترتيب رقمي + شجرة المجلدات (File Mode: جذر الكارت كامل) ──────
    private suspend fun runJocSort(jobId: Long, job: JobEntity): Result = coroutineScope {
        val items = dao.getItems(jobId)
        val params = com.garsario.core.model.JobParams.fromJson(job.paramsJson)
        val jocAddNumbers = params.jocAddNumbers
        // ترتيب الـ JOC يعمل على الكارت كاملاً (لا "مجلد إدخال" منفصل):
        // كل ملفات الكارت تُحلَّل وتُرقَّم وتُعاد تسميتها في المواقع نفسها،
        // وتُبنى شجرة المجلدات من الجذر وتُكتب إليه joc_tree.txt.
        val treeUri = Uri.parse(job.outputFolderUri)
        if (!StorageAccess.isExternalVolume(treeUri)) {
            log(jobId, "ℹ️ ذاكرة داخلية — سيُطبَّق الترقيم المتصل وإعادة التسمية على كل الملفات")
        }
        val useFile = StorageAccess.hasAllFiles(applicationContext)
        // Direct file access is used only with all-files permission and when the directory can
        // really be listed. Otherwise root stays null and every write goes through the SAF tree.
        val root = if (useFile) StorageAccess.realDir(treeUri)?.takeIf { it.listFiles() != null } else null
        val rootDoc = DocumentFile.fromTreeUri(applicationContext, treeUri) // مسار SAF احتياطي
        // The job fails only when neither path can reach the card. Each item is marked FAILED with
        // a reason before the job itself.
        if (root == null && rootDoc == null) {
            log(jobId, "✗ تعذّر الوصول للكارت"); items.forEach { dao.updateItem(it.id, "FAILED", 0, "card not accessible") }
            dao.updateJobStatus(jobId, "FAILED", 0); return@coroutineScope Result.failure()
        }

        // The channel is unlimited, so a send from the sort never waits on the slower log writer.
        val jocLogger = Channel<String>(Channel.UNLIMITED)
        val jocLogWriter = launch { logJocEvents(jocLogger, jobId, job) }

        // The sort runs on Dispatchers.IO while the log writer stays on the worker's context, so
        // events sent to jocLogger are written while the sort is still going.
        val outcome = withContext(Dispatchers.IO) {
            computeOutcome(
                root,
                jocAddNumbers,
                applicationContext,
                rootDoc,
                jocLogger
            )
        }

        // Closing the channel ends the writer's loop, and join waits until every queued event is
        // logged, so the summary lines below always come after them.
        jocLogger.close()
        jocLogWriter.join()

        // حفظ لقطة الملفات ومخرجات الشجرة والترتيب
        runCatching {
            val snapDir = File(applicationContext.filesDir, "joc_snapshots").apply { mkdirs() }
            val snapJson = outcome.snapshot.entries.joinToString(",\n", "{\n", "\n}") {
                "  ${jsonStr(it.key)}: ${jsonStr(it.value)}"
            }
            File(snapDir, "job_$jobId.json").writeText(snapJson)
            if (root != null) {
                File(root, "joc_tree.txt").writeText(outcome.tree)
                // The leading U+FEFF is a UTF-8 byte order mark, which lets spreadsheet apps
                // detect the encoding of the Arabic names.
                File(root, "joc_order.csv").writeText("\uFEFF" + outcome.csv, Charsets.UTF_8)
            } else if (rootDoc != null) {
                writeDocText(rootDoc, "joc_tree.txt", "text/plain", outcome.tree)
                writeDocText(rootDoc, "joc_order.csv", "text/csv", "\uFEFF" + outcome.csv)
            }
        }.onFailure { FileLog.e("JOC", "فشل حفظ المخرجات", it) }

        val report = buildJocReport(outcome.report)
        runCatching {
            if (root != null) File(root, "joc_report.txt").writeText("\uFEFF$report", Charsets.UTF_8)
            else if (rootDoc != null) writeDocText(rootDoc, "joc_report.txt", "text/plain", "\uFEFF$report")
        }.onFailure {
            FileLog.e("JOC", "فشل حفظ التقرير", it)
        }
        log(jobId, "📋 التقرير (محفوظ في joc_report.txt):\n$report")
        // joc_playback.txt is written only when the sort produced a playback list.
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

        // Every item is marked DONE at 100 whatever outcome reports about corrupt files. The job's
        // count is the number of items loaded.
        items.forEach { dao.updateItem(it.id, "DONE", 100, null) }
        dao.updateJobStatus(jobId, "DONE", items.size)
        Result.success()
    }
}
