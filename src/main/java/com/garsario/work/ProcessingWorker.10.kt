package com.garsario.work

import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.documentfile.provider.DocumentFile
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.garsario.core.FileLog
import com.garsario.core.MediaProbe
import com.garsario.core.joc.JocFileRef
import com.garsario.core.model.Operation
import com.garsario.core.storage.OutputDir
import com.garsario.core.storage.StorageAccess
import com.garsario.data.db.LogLineEntity
import java.io.File
import java.util.Locale

/**
 * CoroutineWorker ينفّذ عمليات معالجة الوسائط.
 */
class ProcessingWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    private fun buildJocReport(refs: List<JocFileRef>): String {
        // يحوّل المدة بالملّي ثانية إلى h:mm:ss أو m:ss
        fun dur(ms: Long): String {
            // Integer division drops the sub-second part. For example, 3 725 999 ms gives 3725 s,
            // which is 1:02:05, and 59 999 ms gives 0:59.
            val s = ms / 1000
            val h = s / 3600; val m = (s % 3600) / 60; val sec = s % 60
            return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, sec)
                   else String.format(Locale.US, "%d:%02d", m, sec)
        }

        if (refs.isEmpty()) return "لا توجد ملفات لترتيبها."
        val sb = StringBuilder()
        sb.append("تقرير ترتيب JOC — عدد الملفات: ${refs.size}\n")
        sb.append("الرقم | المدة | الحجم | الضغط | الاسم\n")
        sb.append("──────────────────────────────────────────\n")
        // The totals are summed from the same probe results as the rows, so the footer duration
        // always matches the per-file durations.
        var totalSize = 0L; var totalDur = 0L
        for (r in refs) {
            // Each file is probed in turn, so report time grows with the file count. A bitrate of
            // 0 or less is shown as "؟" in the compression column.
            val (d, kbps) = MediaProbe.probe(applicationContext, r.source, r.size)
            totalSize += r.size; totalDur += d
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

    private fun writeDocText(dir: DocumentFile, name: String, mime: String, text: String) {
        // The text is staged in the cache directory under the target name and removed after the
        // copy. If writeInto throws, the temp file stays behind.
        val tmp = File(applicationContext.cacheDir, name)
        tmp.writeText(text, Charsets.UTF_8)
        graph.saf.writeInto(dir, name, mime, tmp)
        tmp.delete()
    }

    /**
     * This escapes only backslash, quote and newline. Backslash goes first so the escapes added
     * for quotes are not doubled.
     */
    private fun jsonStr(s: String): String =
        "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\""

    /** يُحوّل رسالة الخطأ التقنية إلى سبب واضح بالعربية. */
    private fun friendlyError(raw: String?): String {
        // A null message becomes the unknown-reason text. Matching is by substring and the first
        // branch wins, and unmatched messages are returned unchanged.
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
    private suspend fun log(jobId: Long, text: String) {
        dao.insertLog(
            LogLineEntity(jobId = jobId, ts = System.currentTimeMillis(), text = text)
        )
    }

    /**
     * Title and progress counters go to Notifications.build. On API 29+ the data-sync foreground
     * service type is passed with the notification; older releases use the two-argument form. Id
     * 1001 is reused on every call, so each update replaces the same notification.
     */
    private fun foreground(title: String, current: Int, total: Int): ForegroundInfo {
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
            val inReal = StorageAccess.realDir(inputTreeUri)
            val parent = inReal?.parentFile
            if (inReal != null && parent != null) {
                // The output folder is named after the input folder plus the operation label. For
                // example, "Podcasts" with AUDIO_MERGE gives "Podcasts مدمج" next to it.
                val name = inReal.name + " " + opLabel
                val dir = File(parent, name)
                // An existing directory is reused as is. If it is missing and mkdirs fails,
                // control falls through to the SAF branch instead of failing the job.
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
            // The in-place compress shares the "مضغوط" label with AUDIO_COMPRESS, so both resolve
            // to the same folder name.
            com.garsario.core.model.Operation.AUDIO_COMPRESS_INPLACE -> "مضغوط"
            // The session operations map to an empty label. A caller that builds a folder name
            // from it would get only the input name plus a trailing space.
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

    companion object
}
