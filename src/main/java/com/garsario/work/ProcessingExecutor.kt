/*
 * Runs one job item through ffmpeg and delivers the result. processFile resolves the operation and
 * its parameters and measures the input. It then asks primaryOutputName for the expected output
 * name and returns success without any work if that output already exists in the OutputDir.
 * Otherwise it probes the duration, builds the command for the operation and runs it through the
 * engine into a per-item cache folder. The result is then written to the output directory or, for
 * in-place work, over the source through overwriteSource. Video operations share runVideo, and
 * progress, log lines and before/after sizes flow back through the callbacks.
 */
package com.garsario.work

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import com.garsario.AppGraph
import com.garsario.core.FileLog
import com.garsario.core.ffmpeg.AudioCommands
import com.garsario.core.ffmpeg.FfmpegEngine
import com.garsario.core.ffmpeg.VideoCommands
import com.garsario.core.model.JobParams
import com.garsario.core.model.Operation
import com.garsario.core.naming.ArabicEpisode
import com.garsario.core.storage.OutputDir
import com.garsario.core.storage.StorageAccess
import com.garsario.data.db.JobEntity
import com.garsario.data.db.JobItemEntity
import java.io.File
import java.io.FileInputStream
import java.util.Locale

/** ينفّذ عملية معالجة واحدة لعنصر واحد. */
class ProcessingExecutor(private val context: Context, private val graph: AppGraph) {

    /**
     * يعالج ملفاً واحداً.
     *
     * إن كان الإخراج المتوقَّع موجوداً بالفعل في مجلد المخرجات، نُرجع نجاحاً فوراً
     * دون لمس الملف.
     */
    suspend fun processFile(
        job: JobEntity,
        item: JobItemEntity,
        outputDir: OutputDir,
        onProgress: (Int) -> Unit,
        onLog: (String) -> Unit,
        /** يستقبل (حجم قبل, حجم بعد). اختياري. */
        onSizes: ((inputBytes: Long, outputBytes: Long) -> Unit)? = null
    ): Boolean {
        // The job's stored type string must equal an Operation constant name; valueOf throws
        // otherwise, before any scratch folder exists.
        val op = Operation.valueOf(job.type)
        // Item-level parameters, when present, take priority over the job's shared parameters.
        val params = item.paramsJson?.let { JobParams.fromJson(it) }
            ?: JobParams.fromJson(job.paramsJson)
        val engine = graph.engine

        // base drops only the last extension, and a name with no dot is its own base: "Ep.01.MP3"
        // gives base "Ep.01" and inExt "mp3", while "track" gives base "track" and inExt "".
        val base = item.displayName.substringBeforeLast('.', item.displayName)
        val inExt = item.displayName.substringAfterLast('.', "").lowercase()

        // حجم الإدخال الأصلي (لقياس الحجم قبل/بعد).
        // في وضع "كل الملفات" نقرأ الملف عبر مساره المباشر، وإلا عبر SAF.
        val canDirect = StorageAccess.hasAllFiles(context)
        // A direct File is used only when all-files access is granted; otherwise every read goes
        // through the SAF URI.
        val realInput: File? = if (canDirect) StorageAccess.realFile(item.inputUri) else null
        // The size falls back from the direct file to the DocumentFile length, then to 0; a 0
        // later disables the bitrate estimate.
        val inputBytes = realInput?.length()
            ?: runCatching { DocumentFile.fromSingleUri(context, Uri.parse(item.inputUri))?.length() }.getOrNull()
            ?: 0L

        // اسم الإخراج الأساسي الذي نتحقّق من وجوده (إلا عند الكتابة في-المكان). null = لا تخطّي.
        val primaryOut: String? = if (params.inPlace) null else
            primaryOutputName(op, params, base, inExt, item.displayName)

        // In-place writes have no separate output to look for, so primaryOut is null and the
        // existence check is skipped.
        if (primaryOut != null) {
            val exists = outputDir.exists(item.relativePath, primaryOut)
            FileLog.i(
                "Skip",
                "فحص الإخراج '$primaryOut${item.relativePath}${outputDir.label}" +
                    if (exists) "موجود ⇒ تخطّي" else "غير موجود ⇒ معالجة"
            )
            if (exists) {
                onLog("⏭ موجود مسبقاً — تخطّي ${item.displayName}")
                onProgress(100)
                // On a skip, the "after" size reported is that of the already existing output.
                onSizes?.invoke(inputBytes, outputDir.sizeOf(item.relativePath, primaryOut))
                return true
            }
        }

        // A failed probe yields 0 instead of failing the item, and engine.run then receives 0 as
        // the expected duration.
        val durationMs = runCatching {
            engine.durationMs(realInput?.absolutePath ?: FfmpegEngine.safRead(item.inputUri))
        }.getOrDefault(0L)

        // مسار الإدخال لـ ffmpeg، ومعدّل بتات المصدر التقريبي (kbps) من الحجم والمدّة
        val ffmpegInput = realInput?.absolutePath ?: FfmpegEngine.safRead(item.inputUri)
        // Bytes times 8 divided by milliseconds gives kilobits per second: 15,000,000 bytes over
        // 60,000 ms is 120,000,000 / 60,000 = 2000 kbps. If either value is 0, the rate stays 0,
        // meaning unknown.
        val srcKbpsVideo = if (durationMs > 0 && inputBytes > 0) (inputBytes * 8 / durationMs).toInt() else 0

        // The scratch folder is keyed by both job id and item id, so different items never share
        // temporary files.
        val work = File(context.cacheDir, "work/${job.id}/${item.id}").apply { mkdirs() }
        // The finally block deletes the scratch folder on every exit, including the early returns
        // inside the when and any thrown exception.
        return try {
            // This local helper sends the file to overwriteSource when params.inPlace is set, and
            // otherwise to outputDir. Inside this function it shadows the private member copy.
            fun copy(relativePath: String, name: String, mime: String, src: File): Boolean =
                if (params.inPlace) overwriteSource(item, src, onLog)
                else outputDir.write(graph.saf, relativePath, name, mime, src)

            when (op) {
                Operation.AUDIO_CONVERT_MP3 -> {
                    if (inExt == "") { onLog("⏭ MP3 مسبقاً — تخطّي ${item.displayName}"); onProgress(100); return true }
                    val out = File(work, "out.mp3")
                    // One command builder serves both conversion and compression, with the target
                    // bitrate taken from params.
                    val args = AudioCommands.convertOrCompress(ffmpegInput, out.absolutePath, params.bitrateKbps)
                    val r = engine.run(args, durationMs, onProgress, onLog)
                    if (r.success) {
                        val ok = if (params.inPlace) overwriteSource(item, out, onLog)
                        else copy(item.relativePath, "$base", "audio/mpeg", out)
                        if (ok) onSizes?.invoke(inputBytes, out.length())
                        ok
                    } else { r.failLog?.let { onLog(it) }; false }
                }
                Operation.AUDIO_COMPRESS -> {
                    val out = File(work, "out.mp3")
                    val args = AudioCommands.convertOrCompress(ffmpegInput, out.absolutePath, params.bitrateKbps)
                    val r = engine.run(args, durationMs, onProgress, onLog)
                    if (r.success) {
                        val ok = if (params.inPlace) overwriteSource(item, out, onLog)
                        else copy(item.relativePath, "$base", "audio/mpeg", out)
                        if (ok) onSizes?.invoke(inputBytes, out.length())
                        ok
                    } else { r.failLog?.let { onLog(it) }; false }
                }
                // This branch replaces the source whatever params.inPlace says. primaryOutputName
                // returns null for it, so it is never skipped by the existence check.
                Operation.AUDIO_COMPRESS_INPLACE -> {
                    val out = File(work, "out.mp3")
                    val args = AudioCommands.convertOrCompress(ffmpegInput, out.absolutePath, params.bitrateKbps)
                    val r = engine.run(args, durationMs, onProgress, onLog)
                    if (r.success) {
                        // The output size is read before the source is replaced.
                        val outBytes = out.length()
                        val ok = overwriteSource(item, out, onLog)
                        if (ok) onSizes?.invoke(inputBytes, outBytes)
                        ok
                    } else { r.failLog?.let { onLog(it) }; false }
                }
                Operation.AUDIO_SPEED -> {
                    val out = File(work, "out.mp3")
                    val args = AudioCommands.speed(ffmpegInput, out.absolutePath, params.speedFactor, params.bitrateKbps)
                    // Progress is measured against the sped-up length: a 90,000 ms input at factor
                    // 1.5 expects 60,000 ms of output.
                    val r = engine.run(args, (durationMs / params.speedFactor).toLong(), onProgress, onLog)
                    if (r.success) {
                        // Trailing zeros and then the dot are stripped from the factor, so 1.5
                        // stays "1.5" and 2.0 becomes "2." and then "2". It must match
                        // primaryOutputName's AUDIO_SPEED name for earlier results to be found.
                        val suffix = "${params.speedFactor}".trimEnd('0').trimEnd('.')
                        val ok = copy(item.relativePath, "${base}_$suffix", "audio/mpeg", out)
                        if (ok) onSizes?.invoke(inputBytes, out.length())
                        ok
                    } else { r.failLog?.let { onLog(it) }; false }
                }
                Operation.AUDIO_SPLIT -> {
                    // ffmpeg expands %03d to part_001, part_002 and so on, keeping the source
                    // extension.
                    val pattern = File(work, "part_%03d.$inExt").absolutePath
                    // The segment length is passed in seconds, so 10 minutes becomes 600.
                    val r = engine.run(
                        AudioCommands.split(ffmpegInput, pattern, params.segmentMinutes * 60),
                        durationMs, onProgress, onLog
                    )
                    if (!r.success) { r.failLog?.let { onLog(it) }; false }
                    else {
                        // Zero padding makes name order equal segment order up to 999 parts. Only
                        // files prefixed part_ are collected, so other scratch files are ignored.
                        val parts = work.listFiles { f -> f.name.startsWith("part_") }?.sortedBy { it.name } ?: emptyList()
                        // A successful run that produced no parts still counts as a failure.
                        if (parts.isEmpty()) false else {
                            val outBytes = parts.sumOf { it.length() }   // مجموع حجم الأجزاء (يُمرَّر إلى onSizes)
                            var allOk = true
                            // Every part is attempted even after one fails; allOk records whether
                            // any write failed.
                            parts.forEachIndexed { i, part ->
                                if (!copy(item.relativePath, "$base${String.format(Locale.US, "", i + 1)}.$inExt", mimeForExt(inExt), part)) {
                                    allOk = false
                                }
                            }
                            if (allOk) {
                                onSizes?.invoke(inputBytes, outBytes)
                                onProgress(100)
                                true
                            } else { onLog("✗ فشل كتابة بعض الأجزاء — ${item.displayName}"); false }
                        }
                    }
                }

                Operation.AUDIO_SILENCE -> {
                    val out = File(work, "out.mp3")
                    val args = AudioCommands.silenceRemove(ffmpegInput, out.absolutePath,
                        params.silenceThresholdDb, params.minSilenceSec, params.bitrateKbps)
                    val r = engine.run(args, durationMs, onProgress, onLog)
                    if (r.success) {
                        val ok = copy(item.relativePath, "$base", "audio/mpeg", out)
                        if (ok) onSizes?.invoke(inputBytes, out.length())
                        ok
                    } else { r.failLog?.let { onLog(it) }; false }
                }

                Operation.AUDIO_LOUDNORM -> {
                    val out = File(work, "out.mp3")
                    val args = AudioCommands.loudnorm(ffmpegInput, out.absolutePath, params.loudnessLufs(), params.bitrateKbps)
                    val r = engine.run(args, durationMs, onProgress, onLog)
                    if (r.success) {
                        val ok = copy(item.relativePath, "$base", "audio/mpeg", out)
                        if (ok) onSizes?.invoke(inputBytes, out.length())
                        ok
                    } else { r.failLog?.let { onLog(it) }; false }
                }

                // Both operations share output handling. AUDIO_BATCH_SPBT applies only the speed
                // command, while AUDIO_PIPELINE hands the whole params set to
                // AudioCommands.pipeline.
                Operation.AUDIO_PIPELINE, Operation.AUDIO_BATCH_SPBT -> {
                    val out = File(work, "out.mp3")
                    val args = if (op == Operation.AUDIO_BATCH_SPBT)
                        AudioCommands.speed(ffmpegInput, out.absolutePath, params.speedFactor, params.bitrateKbps)
                    else AudioCommands.pipeline(ffmpegInput, out.absolutePath, params)
                    val r = engine.run(args, durationMs, onProgress, onLog)
                    if (r.success) {
                        // Renaming applies only to the pipeline with rename enabled. If no episode
                        // number is detected in the display name, the base name is kept.
                        val name = if (op == Operation.AUDIO_PIPELINE && params.pipeline.rename) {
                            ArabicEpisode.detectNumber(item.displayName)
                                ?.let { ArabicEpisode.standardName(params.renamePrefix, it, 2, "") }
                                ?: "$base"
                        } else "$base"
                        val ok = copy(item.relativePath, name, "audio/mpeg", out)
                        if (ok) onSizes?.invoke(inputBytes, out.length())
                        ok
                    } else { r.failLog?.let { onLog(it) }; false }
                }

                // The video bitrate comes from compressBitrateOf, fed with the size-and-duration
                // estimate of the source rate.
                Operation.VIDEO_COMPRESS -> {
                    val out = File(work, "out.mp4")
                    runVideo(durationMs, engine, onProgress, onLog, outputDir, item, onSizes, inputBytes, params,
                        out, "$base", "video/mp4") { dst ->
                        VideoCommands.compress(ffmpegInput, dst, params.scaleHeight,
                            compressBitrateOf(params, srcKbpsVideo), params.bitrateKbps)
                    }
                }

                // runVideo receives the sped-up length as its expected duration. When the source
                // rate is unknown, the command is given 2000 kbps.
                Operation.VIDEO_SPEED -> {
                    val label = "$base${"${params.speedFactor}".trimEnd('0').trimEnd('.')}"
                    runVideo(durationMs, engine, onProgress, onLog, outputDir, item, onSizes, inputBytes, params,
                        File(work, "out.mp4"), label, "video/mp4",
                        expectedDurationMs = (durationMs / params.speedFactor).toLong()) { dst ->
                        // معدّل بتات المصدر إن عُرف، وإلا 2000
                        VideoCommands.speed(ffmpegInput, dst, params.speedFactor,
                            if (srcKbpsVideo > 0) srcKbpsVideo else 2000, params.bitrateKbps)
                    }
                }

                // Trim keeps the source extension for both the temporary file and the MIME type.
                Operation.VIDEO_TRIM -> {
                    runVideo(durationMs, engine, onProgress, onLog, outputDir, item, onSizes, inputBytes, params,
                        File(work, "out.$inExt"), "$base$inExt", videoMime(inExt)) { dst ->
                        VideoCommands.trim(ffmpegInput, dst, params.trimStart, params.trimEnd)
                    }
                }

                // The container is lowercased, so "MKV" and "mkv" give the same extension and MIME
                // type; names not in videoMime's table get video/mp4.
                Operation.VIDEO_CONVERT -> {
                    val c = params.videoContainer.lowercase()
                    runVideo(durationMs, engine, onProgress, onLog, outputDir, item, onSizes, inputBytes, params,
                        File(work, "out.$c"), "$base.$c", videoMime(c)) { dst ->
                        VideoCommands.convert(ffmpegInput, dst, c)
                    }
                }

                // The format is lowercased and its MIME type comes from the audio table, with
                // application/octet-stream for unlisted formats.
                Operation.VIDEO_EXTRACT_AUDIO -> {
                    val ext = params.extractAudioFormat.lowercase()
                    runVideo(durationMs, engine, onProgress, onLog, outputDir, item, onSizes, inputBytes, params,
                        File(work, "out.$ext"), "$base.$ext", mimeForExt(ext)) { dst ->
                        VideoCommands.extractAudio(ffmpegInput, dst, ext)
                    }
                }

                // عمليات لا يعالجها هذا المنفّذ — تُرجِع نجاحاً.
                Operation.AUDIO_CSV, Operation.AUDIO_MERGE, Operation.AUDIO_SERIES,
                Operation.AUDIO_RENAME, Operation.AUDIO_JOC_SORT,
                Operation.VIDEO_CSV, Operation.VIDEO_MERGE, Operation.VIDEO_RENAME,
                Operation.SCAN_SESSION, Operation.DUP_SESSION, Operation.COMPARE_SESSION -> true
            }
        } finally {
            work.deleteRecursively()
        }
    }

    /** يكتب المخرج إلى الوجهة المختارة. */
    private fun copy(out: OutputDir, relativePath: String, name: String, mime: String, src: File): Boolean =
        out.write(graph.saf, relativePath, name, mime, src)

    /** معدّل بتات الفيديو للضغط: من معدّل المصدر إن عُرف، وإلا حسب الارتفاع؛ بحدّ أدنى 120. */
    private fun compressBitrateOf(params: JobParams, srcKbps: Int): Int {
        // Without a target height, 360 is used to look up the reference bitrate.
        val h = if (params.scaleHeight > 0) params.scaleHeight else 360
        val base = VideoCommands.bitrateForHeight(h)
        // An unknown source rate uses the reference rate for the height. With scaling, the rate is
        // 70% of the source capped at the reference, so a 2000 kbps source gives min(1400,
        // reference). Without scaling it is 60% of the source, so 2000 gives 1200. Any result
        // below 120 is raised to 120: a 100 kbps source gives 60, which becomes 120.
        return (if (srcKbps <= 0) base else when {
            params.scaleHeight > 0 -> kotlin.math.min((srcKbps * 0.7).toInt(), base)
            else -> (srcKbps * 0.6).toInt()
        }).coerceAtLeast(120)
    }

    /** الكتابة فوق الملف الأصلي: نكتب إلى ‹name›.part في نفس المجلد ثم نُعيد تسميته،
     *  مع تحقّق من سلامة النسخ قبل الاستبدال. */
    private fun overwriteSource(item: JobItemEntity, tmp: File, onLog: (String) -> Unit): Boolean {
        // A missing or empty result never replaces the source.
        if (!tmp.exists() || tmp.length() <= 0) {
            onLog("✗ المخرج فارغ — لم يُكتب فوق المصدر"); return false
        }
        // The expected size is recorded so the staged copy can be verified.
        val expected = tmp.length()
        val real = if (StorageAccess.hasAllFiles(context)) StorageAccess.realFile(item.inputUri) else null
        // Any exception from either path is caught, logged with its message and turned into false.
        return runCatching {
            if (real != null) {
                // The result is staged as a sibling "<name>.part" in the same folder, so the later
                // rename stays within one directory. A leftover from an earlier attempt is deleted
                // first.
                val temp = File(real.parentFile, real.name + ".part")
                temp.delete()
                tmp.copyTo(temp, overwrite = true)
                // تحقّق من سلامة النسخ قبل أي إزالة للأصل
                if (temp.length() != expected) {
                    // This return sits inside runCatching's inline lambda, so it returns from
                    // overwriteSource itself and leaves the original untouched.
                    temp.delete(); onLog("✗ نسخ ناقص — لم يُكتب فوق المصدر"); return false
                }
                // If the rename fails, the result is copied straight over the original and the
                // .part file is deleted.
                if (!temp.renameTo(real)) { tmp.copyTo(real, overwrite = true); temp.delete() }
                true
            } else /* SAF */ {
                // The SAF path has no .part staging and no size check; a null stream returns
                // false.
                val stream = context.contentResolver.openOutputStream(Uri.parse(item.inputUri), "") ?: return false
                stream.use { out -> FileInputStream(tmp).use { it.copyTo(out) } }
                true
            }
        }.getOrElse { onLog("✗ تعذّر الكتابة فوق المصدر: ${it.message}"); false }
    }

    /** اسم الإخراج "الأساسي" المتوقَّع لكل عملية — يُستخدم للتحقّق من وجوده دون إعادة عمل.
     *  يُعيد null للعمليات التي لا يُتحقّق من إخراجها فلا تُتخطَّى بهذه الطريقة. */
    private fun primaryOutputName(
        op: Operation, params: JobParams, base: String, inExt: String, displayName: String
    ): String? = when (op) {
        // These names must equal the ones written by processFile's branches; a mismatch makes the
        // existence check miss outputs and redo the work.
        Operation.AUDIO_CONVERT_MP3, Operation.AUDIO_COMPRESS, Operation.AUDIO_SILENCE,
        Operation.AUDIO_LOUDNORM, Operation.AUDIO_BATCH_SPBT -> "$base"
        // This uses the same suffix rule as the AUDIO_SPEED branch: a factor of 1.25 gives
        // "base_1.25".
        Operation.AUDIO_SPEED -> "${base}_${"${params.speedFactor}".trimEnd('0').trimEnd('.')}"
        // This mirrors the rename logic in the pipeline branch, so a renamed output is found under
        // its new name.
        Operation.AUDIO_PIPELINE -> if (params.pipeline.rename) {
            ArabicEpisode.detectNumber(displayName)
                ?.let { ArabicEpisode.standardName(params.renamePrefix, it, 2, "") }
                ?: "$base"
        } else "$base"
        Operation.VIDEO_COMPRESS -> "$base"
        // Unlike audio speed, no underscore separates base and factor, matching the label built in
        // the VIDEO_SPEED branch.
        Operation.VIDEO_SPEED -> "${base}${"${params.speedFactor}".trimEnd('0').trimEnd('.')}"
        Operation.VIDEO_TRIM -> "$base$inExt"
        Operation.VIDEO_CONVERT -> { val c = params.videoContainer.lowercase(); "$base.$c" }
        Operation.VIDEO_EXTRACT_AUDIO -> { val e = params.extractAudioFormat.lowercase(); "$base.$e" }
        else -> null   // in-place / split / csv / merge / series / rename / sessions ⇒ لا تخطّي
    }

    /** يشغّل أمر ffmpeg المبني لملف الإخراج المؤقّت، ثم يكتب النتيجة ويمرّر الحجم قبل/بعد إلى onSizes. */
    private suspend fun runVideo(
        durationMs: Long, engine: FfmpegEngine, onProgress: (Int) -> Unit, onLog: (String) -> Unit,
        outputDir: OutputDir, item: JobItemEntity, onSizes: ((Long, Long) -> Unit)?, inputBytes: Long, params: JobParams,
        out: File, outName: String, outMime: String,
        expectedDurationMs: Long = durationMs, build: (String) -> List<String>
    ): Boolean {
        // build receives the temporary output path, so each caller supplies only the command.
        // expectedDurationMs drives progress and defaults to the source duration.
        val r = engine.run(build(out.absolutePath), expectedDurationMs, onProgress, onLog)
        return if (r.success) {
            // In-place mode is honoured here just as in processFile's local helper.
            val ok = if (params.inPlace) overwriteSource(item, out, onLog)
            else copy(outputDir, item.relativePath, outName, outMime, out)
            // The "after" size is taken from the temporary output file.
            if (ok) onSizes?.invoke(inputBytes, out.length())
            ok
        } else { r.failLog?.let { onLog(it) }; false }
    }

    /** MIME بسيط للصوت حسب الامتداد. */
    private fun mimeForExt(ext: String): String = when (ext) {
        "mp3" -> "audio/mpeg"
        "aac", "m4a" -> "audio/aac"
        "ogg", "opus" -> "audio/ogg"
        "wav" -> "audio/wav"
        "flac" -> "audio/flac"
        else -> "application/octet-stream"
    }

    /** MIME بسيط للفيديو حسب الامتداد. */
    private fun videoMime(ext: String): String = when (ext) {
        "mp4" -> "video/mp4"
        "mkv" -> "video/x-matroska"
        "webm" -> ""
        "mov" -> "video/quicktime"
        "avi" -> "video/x-msvideo"
        "ts" -> "video/mp2t"
        else -> "video/mp4"
    }
}
