/*
 * Builds UTF-8 CSV inventories for audio or video job items, one row per item, taking size and
 * modification time from DocumentFile and duration or video metadata from the engine. Each row
 * fails soft: a missing document gives size 0 and an empty date, and an engine failure gives zero
 * duration or blank metadata, so one bad item never stops the export. After each row the callback
 * gets the count done so far, and the full text is written at once to a timestamped file in
 * cacheDir.
 */
package com.garsario.core

import android.content.Context
import android.net.Uri

import androidx.documentfile.provider.DocumentFile

import com.garsario.core.ffmpeg.FfmpegEngine
import com.garsario.data.db.JobItemEntity

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * يُصدِّر جداول CSV (UTF-8) لجرد الصوتيات والفيديوهات.
 * يحسب الخصائص عبر FfmpegEngine من روابط الإدخال.
 */
object CsvExporter {

    /** يُرجع ملف CSV مؤقتاً في cacheDir. */
    fun exportAudio(context: Context, engine: FfmpegEngine, items: List<JobItemEntity>,
                    onProgress: (done: Int) -> Unit): File {
        // Locale.US keeps the date digits Latin even when the default locale has been set to
        // Arabic.
        val df = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
        val sb = StringBuilder("الاسم,المدة,الحجم(بايت),تاريخ التعديل\n")
        items.forEachIndexed { i, it ->
            val doc = DocumentFile.fromSingleUri(context, Uri.parse(it.inputUri))
            val size = doc?.length() ?: 0L
            val modified = doc?.lastModified() ?: 0L
            // Any exception from reading or probing the input becomes a 0 duration, shown as
            // 00:00:00.
            val durMs = runCatching { engine.durationMs(FfmpegEngine.safRead(it.inputUri)) }.getOrDefault(0L)
            sb.append(csv(it.displayName)).append(',')
                .append(formatDuration(durMs)).append(',')
                .append(size).append(',')
                .append(if (modified > 0) df.format(Date(modified)) else "")
                .append('\n')
            // This passes the count of items done, so the last call for N items reports N.
            onProgress(i + 1)
        }
        // The millisecond timestamp in the name lets later exports sit beside earlier ones instead
        // of replacing them.
        return File(context.cacheDir, "inventory_${System.currentTimeMillis()}.csv")
            .apply { writeText(sb.toString(), Charsets.UTF_8) }
    }

    fun exportVideo(context: Context, engine: FfmpegEngine, items: List<JobItemEntity>,
                    onProgress: (done: Int) -> Unit): File {
        val df = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
        val sb = StringBuilder("الاسم,الدقة,الإطارات/ث,المدة,الحجم(بايت),تاريخ التعديل\n")
        items.forEachIndexed { i, it ->
            val doc = DocumentFile.fromSingleUri(context, Uri.parse(it.inputUri))
            val size = doc?.length() ?: 0L
            val modified = doc?.lastModified() ?: 0L
            // The fallback metadata has zero width, which the next line turns into an empty
            // resolution rather than 0x0.
            val meta = runCatching { engine.videoMeta(FfmpegEngine.safRead(it.inputUri)) }
                .getOrDefault(FfmpegEngine.VideoMeta(0, 0, "", 0))
            val res = if (meta.width > 0) "${meta.width}x${meta.height}" else ""
            sb.append(csv(it.displayName)).append(',')
                .append(res).append(',')
                .append(meta.fps).append(',')
                .append(formatDuration(meta.durationMs)).append(',')
                .append(size).append(',')
                .append(if (modified > 0) df.format(Date(modified)) else "")
                .append('\n')
            onProgress(i + 1)
        }
        return File(context.cacheDir, "video_inventory_${System.currentTimeMillis()}.csv")
            .apply { writeText(sb.toString(), Charsets.UTF_8) }
    }

    // الاقتباس لخانات فيها فاصلة/علامات اقتباس.
    private fun csv(value: String): String =
        if (',' in value || '"' in value) "\"" + value.replace("\"", "\"\"") + "\"" else value

    /**
     * Leftover milliseconds are dropped and hours are not capped, e.g. 3725500 ms gives 3725 s,
     * then h=1, m=2, s=5, so 01:02:05.
     */
    private fun formatDuration(ms: Long): String {
        val total = ms / 1000
        val h = total / 3600
        val m = (total % 3600) / 60
        val s = total % 60
        return "%02d:%02d:%02d".format(Locale.US, h, m, s)
    }
}
