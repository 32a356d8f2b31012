/*
 * Runs ffmpeg commands through FFmpegKit's asynchronous API and suspends the coroutine until the
 * session ends, returning a Result whose failure text is reduced to one meaningful line. While it
 * runs, statistics are turned into a 0–100 percentage and log lines are filtered through isNoise
 * before reaching the caller. FFprobe queries give the input duration and basic video metadata,
 * falling back to zeros when probing fails. The companion's init must run before safRead, since
 * safRead needs the stored application context. classifyFfmpegFailure maps the kept failure line
 * to an FfmpegFailureKind.
 */
package com.garsario.core.ffmpeg

import android.content.Context
import android.net.Uri
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFmpegKitConfig
import com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback
import com.arthenica.ffmpegkit.FFprobeKit
import com.arthenica.ffmpegkit.Level
import com.arthenica.ffmpegkit.LogCallback
import com.arthenica.ffmpegkit.ReturnCode
import com.arthenica.ffmpegkit.StatisticsCallback
import com.garsario.core.FileLog
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * طبقة FFmpeg. الإعداد يتم في [init].
 *
 * التقدم يُحسب من وقت المعالجة الحالي بالنسبة للمدة الإجمالية، وتُستبعد
 * رسائل التشويش (decode warnings) من السجل.
 */
class FfmpegEngine {

    /**
     * failLog is null exactly when success is true, so kind is derived rather than stored.
     */
    data class Result(val success: Boolean, val failLog: String?) {
        /**
         * تصنيف الخطأ عبر [classifyFfmpegFailure]؛ NONE عند النجاح.
         */
        val kind: FfmpegFailureKind
            get() = if (success) FfmpegFailureKind.NONE else classifyFfmpegFailure(failLog)
    }

    /**
     * نفذ أمر ffmpeg. [args] قائمة وسائط (مثال: ["-i", "in.mp4", "-c:v", "copy", "out.mp4"]).
     * [totalDurationMs] مدة إدخال رئيسي لحساب النسبة.
     */
    suspend fun run(
        args: List<String>,
        totalDurationMs: Long,
        onProgress: (percent: Int) -> Unit,
        onLog: (line: String) -> Unit
    ): Result = suspendCancellableCoroutine { cont ->
        FileLog.i("FFmpeg", "تشغيل: ffmpeg ${args.joinToString(" ")}")
        // Each of the three callbacks runs on FFmpegKit's threads, not the caller's coroutine
        // context.
        val session = FFmpegKit.executeWithArgumentsAsync(
            args.toTypedArray(),
            FFmpegSessionCompleteCallback { s ->
                val ok = ReturnCode.isSuccess(s.returnCode)
                // في حال الفشل، المهم هو سطر الخطأ الفعلي لا التشويش (فك ترميز H.264).
                // نُفضّل failStackTrace ثم نُصفّي الضجيج.
                val failLog = if (!ok) {
                    // Prefers the failure stack trace, then the full session log.
                    val raw = s.failStackTrace ?: s.allLogsAsString ?: ""
                    // A line with a known decisive phrase wins even if later lines exist;
                    // otherwise the last non-blank, non-noise line is kept; otherwise a generic
                    // message with the return code. These phrases overlap the ones
                    // classifyFfmpegFailure looks for, so the kept line stays classifiable.
                    val signal = raw.lineSequence()
                        .lastOrNull { ln ->
                            ln.contains("moov atom not found") ||
                                ln.contains("does not contain any stream") ||
                                ln.contains("Invalid data found") ||
                                ln.contains("No such file") ||
                                ln.contains("Permission denied") ||
                                ln.contains("No space left") ||
                                ln.contains("Conversion failed")
                        } ?: raw.lineSequence()
                        .lastOrNull { it.isNotBlank() && !isNoise(it) } ?: "فشل (rc=${s.returnCode})"
                    // Caps the stored failure line at 300 characters.
                    signal.trim().take(300)
                } else null
                if (ok) FileLog.i("FFmpeg", "نجح (rc=${s.returnCode})")
                else FileLog.e("FFmpeg", "فشل (rc=${s.returnCode}): $failLog")
                // Skips resuming if the coroutine was already cancelled, so a late completion does
                // not resume it twice.
                if (cont.isActive) cont.resume(Result(ok, failLog))
            },
            // تُمرَّر إلى onLog الأسطر غير الفارغة عدا رسائل التشويش
            LogCallback { log -> log.message.trimEnd().let { if (it.isNotBlank() && !isNoise(it)) onLog(it) } },
            StatisticsCallback { stats ->
                if (totalDurationMs > 0) {
                    // For example, a stats time of 15000 against a total of 60000 gives 25; values
                    // past the total are clamped to 100.
                    val pct = ((stats.time / totalDurationMs) * 100.0)
                        .toInt().coerceIn(0, 100)
                    onProgress(pct)
                }
            }
        )
        // Cancelling the waiting coroutine also cancels the running ffmpeg session.
        cont.invokeOnCancellation { FFmpegKit.cancel(session.sessionId) }
    }

    /**
     * Used both to drop live log lines and to skip lines when picking a fallback failure line.
     */
    private fun isNoise(line: String): Boolean =
        line.contains("Invalid NAL") ||
            line.contains("missing picture") ||
            line.contains("Error splitting the input") ||
            line.contains("non-existing PPS") ||
            line.contains("decode_slice_header") ||
            line.contains("co located POCs unavailable") ||
            line.contains("misdetection possible") ||
            line.contains("number of reference frames")

    /** مدة الإدخال بالمللي ثانية عبر FFprobe، أو 0 إن تعذر. */
    fun durationMs(inputPath: String): Long {
        // Returns 0 when probing yields no media information.
        val info = FFprobeKit.getMediaInformation(inputPath).mediaInformation ?: return 0L
        val sec = info.duration?.toDoubleOrNull() ?: return 0L
        // The duration text is in seconds, so "12.5" becomes 12500.
        return (sec * 1000).toLong()
    }

    /** معلومات الفيديو الأساسية. */
    data class VideoMeta(
        val width: Long,
        val height: Long,
        val fps: String,
        val durationMs: Long
    )

    /**
     * Only the first video stream supplies width, height and fps; with none, they stay 0, 0 and
     * empty.
     */
    fun videoMeta(inputPath: String): VideoMeta {
        val info = FFprobeKit.getMediaInformation(inputPath).mediaInformation
            ?: return VideoMeta(0, 0, "", 0)
        var width = 0L
        var height = 0L
        var fps = ""
        for (s in info.streams.orEmpty()) {
            if (s.type == "video") {
                width = s.width ?: 0
                height = s.height ?: 0
                // Prefers the real frame rate over the average one.
                val r = s.realFrameRate ?: s.averageFrameRate ?: ""
                fps = parseFps(r)
                break
            }
        }
        /**
         * Parsed the same way as durationMs, giving 0 when missing or non-numeric.
         */
        val dur = (info.duration?.toDoubleOrNull() ?: 0.0).times(1000).toLong()
        return VideoMeta(width, height, fps, dur)
    }

    /**
     * Turns an "n/d" rate into a number with one decimal place; any other text, or a zero
     * denominator, is returned unchanged.
     */
    private fun parseFps(raw: String): String {
        // "30000/1001" -> "30.0"
        val parts = raw.split('/')
        if (parts.size == 2) {
            val n = parts[0].toDoubleOrNull()
            val d = parts[1].toDoubleOrNull()
            // For example, "24/1" gives 240 / 10.0 = 24.0.
            if (n != null && d != null && d != 0.0) return (Math.round((n / d) * 10) / 10.0).toString()
        }
        return raw
    }

    companion object {
        /**
         * Volatile so a context set by init on one thread is seen by calls on other threads.
         */
        @Volatile
        private var ctx: Context? = null

        /**
         * حوّل uri نصي إلى معامل قراءة FFmpeg لملفات SAF (بروتوكول saf:).
         */
        fun safRead(uriString: String): String =
            FFmpegKitConfig.getSafParameterForRead(appContext(), Uri.parse(uriString))

        /**
         * إعداد FFmpeg: يحفظ سياق التطبيق ويضبط مستوى السجل.
         */
        fun init(context: Context) {
            // Storing the application context avoids keeping a short-lived component alive.
            ctx = context.applicationContext
            // مستوى السجل: تحذير فأعلى
            FFmpegKitConfig.setLogLevel(Level.AV_LOG_WARNING)
        }

        /**
         * Fails fast when safRead is called before init.
         */
        private fun appContext(): Context =
            ctx ?: throw IllegalStateException("FfmpegEngine.init(context) was not called")
    }
}

/**
 * دالة نقية (بلا أثر جانبي، بلا مورد خارجي) — تأخذ نص سجلّ/أثر الخطأ الخام
 * القادم من [FfmpegEngine.Result.failLog] وتُعيد تصنيفه.
 */
fun classifyFfmpegFailure(raw: String?): FfmpegFailureKind {
    // Null means no failure text, matching a successful Result.
    if (raw == null) return FfmpegFailureKind.NONE
    val r = raw
    // The first matching branch wins, so text containing both "No space left" and "Permission
    // denied" is NO_SPACE.
    return when {
        r.contains("No space left") ->
            FfmpegFailureKind.NO_SPACE
        r.contains("Permission denied") ->
            FfmpegFailureKind.PERMISSION
        r.contains("moov atom not found") ||
        r.contains("Invalid data found") ||
        r.contains("does not contain any stream") ||
        r.contains("Invalid NAL") ||
        r.contains("could not find codec") ->
            FfmpegFailureKind.CORRUPT_INPUT
        // Counts as cancelled only when "Conversion failed" appears together with "cancel" in any
        // letter case.
        r.contains("Conversion failed") && r.contains("cancel", ignoreCase = true) ->
            FfmpegFailureKind.CANCELLED
        else -> FfmpegFailureKind.OTHER
    }
}
