package com.garsario.work

import android.content.Context
import android.os.Environment
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.garsario.GarsaRioApp
import com.garsario.core.FileLog
import com.garsario.core.remote.YoutubeApiClient
import com.garsario.core.ytdlp.YtDlpManager
import com.garsario.data.prefs.SettingsStore
import com.garsario.data.repo.extractYoutubeVideoId
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** Download slots in use by running DownloadWorkers, across the process. */
private val activeDownloadSlots = MutableStateFlow(0)

/**
 * One YouTube download (the work id is its DownloadRecord's uuid): fetches the server's /fetch link, or the
 * stream links (video and audio apart, then joined by FFmpeg), in byte ranges into Download/GarsaRio/<folder>,
 * at most the speed cap, with a progress notification (Pause / Cancel). Output "output_filename", or
 * "error_msg" on failure.
 */
class DownloadWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {

    internal data class ChunkRange(val index: Int, val start: Long, val end: Long)

    internal val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /** The work id as the notification's actions carry it. */
    internal val workerId: String get() = id.toString()

    /** Speed cap in KB/s over all connections; 0 means none. */
    internal var speedLimitKbps: Int = 0

    private val title: String get() = inputData.getString(KEY_TITLE).orEmpty().ifBlank { "YouTube" }
    private val notifId: Int get() = inputData.getInt(KEY_NOTIF_ID, 0).takeIf { it > 0 } ?: Notifications.freshDownloadNotifId()

    override suspend fun doWork(): Result {
        val settings = (applicationContext as GarsaRioApp).graph.settings
        val max = doWork(settings)
        do {
            acquireDownloadSlot(max)
            val cur = activeDownloadSlots.value
        } while (cur >= max || !activeDownloadSlots.compareAndSet(cur, cur + 1))
        val notif = notifId
        var part: File? = null
        return try {
            speedLimitKbps = inputData.getInt(KEY_SPEED_KBPS, 0)
            val isAudio = inputData.getBoolean(KEY_IS_AUDIO, false)
            val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "GarsaRio/" + safeName(inputData.getString(KEY_SUB_FOLDER).orEmpty())).apply { mkdirs() }
            val name = safeName(title) + if (isAudio) ".m4a" else ".mp4"
            val out = File(dir, name)
            // Each work writes its own part file, so a paused download's leftovers never meet its resumed work.
            part = File(dir, "$name.$workerId.part")
            fetchInto(part, isAudio, notif)
            if (!part.renameTo(out)) throw IOException("rename failed: ${out.name}")
            FileLog.i("Download", "تم التنزيل: ${out.absolutePath}")
            Result.success(workDataOf(KEY_OUTPUT_FILENAME to name))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FileLog.e("Download", "فشل تنزيل \"$title\"", e)
            Result.failure(workDataOf(KEY_ERROR_MSG to (e.message ?: e.toString())))
        } finally {
            part?.takeIf { it.exists() }?.delete()
            activeDownloadSlots.update { it - 1 }
            NotificationManagerCompat.from(applicationContext).cancel(notif)
        }
    }

    suspend fun doWork(settings: SettingsStore): Int {
        // Takes only the current limit from the flow, then stops collecting.
        val readLimit: suspend () -> Int = { settings.concurrentDownloads.first() }
        return readLimit()
    }

    /** Writes the media into [dest]: the server's link, else the direct streams, else the streams yt-dlp finds. */
    private suspend fun fetchInto(dest: File, isAudio: Boolean, notif: Int) {
        val server = inputData.getString(KEY_DOWNLOAD_URL).orEmpty()
        var video = inputData.getString(KEY_DIRECT_URL).orEmpty()
        var audio = inputData.getString(KEY_DIRECT_AUDIO_URL).orEmpty()
        if (server.isNotBlank()) return downloadToFile(server, dest, notif)
        if (video.isBlank()) {
            val videoId = extractYoutubeVideoId(inputData.getString(KEY_YOUTUBE_URL).orEmpty())
                ?: throw IOException("no download link")
            var err: String? = null
            val urls = YtDlpManager(applicationContext)
                .getStreamUrls(videoId, isAudio, inputData.getString(KEY_QUALITY).orEmpty().ifBlank { "360" }) { err = it }
                ?: throw IOException(err ?: "no download link")
            video = urls.first; audio = urls.second.orEmpty()
        }
        if (isAudio || audio.isBlank()) return downloadToFile(video, dest, notif)
        val tempVideo = File(dest.parentFile, "${dest.name}.v")
        val tempAudio = File(dest.parentFile, "${dest.name}.a")
        try {
            downloadVideoAndAudio(video, tempVideo, audio, tempAudio)
            val joined = (applicationContext as GarsaRioApp).graph.engine.run(
                listOf("-y", "-i", tempVideo.absolutePath, "-i", tempAudio.absolutePath, "-map", "0:v:0", "-map", "1:a:0",
                    "-c", "copy", "-f", "mp4", dest.absolutePath), 0L, {}, {})
            if (!joined.success) throw IOException("FFmpeg: ${joined.failLog}")
        } finally {
            tempVideo.delete(); tempAudio.delete()
        }
    }

    /** Downloads [url] into [dest]: in ranges when the server gives a length, else in one stream. */
    internal suspend fun downloadToFile(url: String, dest: File, notif: Int = notifId): Unit = withContext(Dispatchers.IO) {
        val length = client.newCall(Request.Builder().url(url).header("Range", "bytes=0-0").build()).execute().use { resp ->
            if (!resp.isSuccessful) {
                throw IOException(YoutubeApiClient.errorMessage(resp, resp.body?.string().orEmpty()))
            }
            resp.header("Content-Range")?.substringAfterLast('/')?.toLongOrNull()
        }
        if (length != null && length > 0) return@withContext downloadRangeChunkedBody(length, dest, url, notif, title)
        client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
            dest.outputStream().use { out -> resp.body!!.byteStream().copyTo(out) }
        }
        Unit
    }

    /** Fails when fewer bytes arrived than the range or file holds. */
    internal fun checkComplete(expected: Long, written: Long) {
        if (written < expected) throw IOException("تنزيل ناقص: $written / $expected")
    }

    companion object {
        const val KEY_DOWNLOAD_URL = "download_url"
        const val KEY_DIRECT_URL = "direct_url"
        const val KEY_DIRECT_AUDIO_URL = "direct_audio_url"
        const val KEY_YOUTUBE_URL = "youtube_url"
        const val KEY_QUALITY = "quality_code"
        const val KEY_TITLE = "title"
        const val KEY_SUB_FOLDER = "sub_folder"
        const val KEY_IS_AUDIO = "is_audio"
        const val KEY_NOTIF_ID = "notif_id"
        const val KEY_SPEED_KBPS = "max_speed_kbps"
        const val KEY_PLAYLIST_INDEX = "playlist_index"
        const val KEY_OUTPUT_FILENAME = "output_filename"
        const val KEY_ERROR_MSG = "error_msg"

        /** A file or folder name without path separators or characters file systems refuse, at most 80 characters. */
        internal fun safeName(s: String): String = Regex("[/\\\\:*?\"<>|]").replace(s.trim(), "_").take(80)

        // Suspends until fewer than max download slots are in use.
        suspend fun acquireDownloadSlot(max: Int) {
            coroutineScope {
                // first with a predicate suspends until the flow emits a value below max; if max
                // is zero or negative it never resumes.
                activeDownloadSlots.first { it < max }
            }
        }
    }
}
