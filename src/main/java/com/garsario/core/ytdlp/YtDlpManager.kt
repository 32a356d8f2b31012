/*
 * Runs a bundled yt-dlp executable as a child process to resolve stream URLs, list search or
 * playlist results, and estimate file sizes. Every public entry point first goes through
 * ensureInstalled or isBinaryReady. Both depend on the verified flag in the companion object,
 * which all instances share and which is set only after the binary answers --version with a
 * version-like string. The binaryFile getter picks the native-library copy whenever it exists, so
 * every command runs the copy that check chose. Work runs on Dispatchers.IO, and failures come
 * back as false, null, an empty list or 0.
 */
package com.garsario.core.ytdlp

import android.content.Context
import com.garsario.core.FileLog
import com.garsario.core.model.YtSearchItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit

class YtDlpManager(private val context: Context) {

    // Prefer the binary bundled as a native lib; otherwise fall back to the copy in filesDir.
    private val binaryFile: File get() {
        val nativeBin = File(context.applicationInfo.nativeLibraryDir, "libytdlp.so")
        return if (nativeBin.exists()) nativeBin else File(context.filesDir, "yt-dlp")
    }

    /**
     * The fast path skips the version check when an earlier call in this process already verified
     * the binary and the file still exists.
     */
    suspend fun ensureInstalled(): Boolean = withContext(Dispatchers.IO) {
        if (verified && binaryFile.exists()) return@withContext true

        val nativeBin = File(context.applicationInfo.nativeLibraryDir, "libytdlp.so")
        // A native copy that exists but fails the check ends the attempt without trying the assets
        // copy, because binaryFile would still resolve to the native file.
        if (nativeBin.exists()) {
            if (isExecutable()) { verified = true; return@withContext true }
            FileLog.e("YtDlp", "✗ native lib exists but not executable (wrong linker for Android's bionic): ${nativeBin.absolutePath}")
            return@withContext false
        }

        val assetsBin = File(context.filesDir, "yt-dlp")
        // Overwrites any earlier filesDir copy and marks it executable. isExecutable then runs
        // binaryFile, which is this copy because no native file exists.
        val assetsCopied = runCatching {
            context.assets.open("yt-dlp").use { inp ->
                assetsBin.outputStream().use { out -> inp.copyTo(out) }
            }
            Runtime.getRuntime().exec(arrayOf("chmod", "+x", assetsBin.absolutePath)).waitFor()
        }.isSuccess
        if (assetsCopied && isExecutable()) { verified = true; return@withContext true }
        // A copy that fails the version check is deleted, so no unverified binary stays in
        // filesDir.
        if (assetsCopied) assetsBin.delete()

        false
    }

    /**
     * Runs the binary with --version and stderr merged into stdout. It accepts only trimmed output
     * that starts with "20", two more digits and a dot. Any exception while starting or reading,
     * such as a binary the platform cannot load, counts as not executable.
     */
    private fun isExecutable(): Boolean = try {
        val proc = ProcessBuilder(binaryFile.absolutePath, "--version")
            .redirectErrorStream(true).start()
        val out = proc.inputStream.bufferedReader().readText().trim()
        proc.waitFor()
        val ok = out.matches(Regex("20\\d{2}\\..*"))
        if (ok) FileLog.i("YtDlp", "version: $out")
        else    FileLog.e("YtDlp", "--version output: ${out.take(120)}")
        ok
    } catch (e: Throwable) {
        FileLog.e("YtDlp", "--version failed: ${e.message}"); false
    }

    /**
     * Streams the release build into binaryFile, marks it executable and runs the version check.
     * Any exception, including a non-success status, deletes the file and returns false. The
     * five-minute read timeout applies to each read, not to the whole transfer.
     */
    private fun downloadFromNetwork(): Boolean {
        return try {
            FileLog.i("YtDlp", "Downloading binary from GitHub (~45 MB)…")
            val client = OkHttpClient.Builder()
                .followRedirects(true)
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.MINUTES)
                .build()
            val req = Request.Builder()
                .url(DOWNLOAD_URL)
                .build()
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) throw IllegalStateException("HTTP ${resp.code}")
                val body = resp.body ?: throw IllegalStateException("Empty body")
                FileOutputStream(binaryFile).use { out -> body.byteStream().copyTo(out) }
            }
            Runtime.getRuntime().exec(arrayOf("chmod", "+x", binaryFile.absolutePath)).waitFor()
            FileLog.i("YtDlp", "Binary downloaded and installed")
            isExecutable()
        } catch (e: Throwable) {
            FileLog.e("YtDlp", "Network download failed: ${e.message}")
            binaryFile.delete()
            false
        }
    }

    /**
     * Returns the first printed URL and, when present, the second; single-file formats leave the
     * second null. onError receives text for a failed install, empty output or an exception.
     */
    suspend fun getStreamUrls(videoId: String, isAudio: Boolean, qualityCode: String = "360", onError: ((String) -> Unit)? = null): Pair<String, String?>? = withContext(Dispatchers.IO) {
        if (!ensureInstalled()) {
            onError?.invoke("ملف yt-dlp التنفيذي غير مثبّت/متحقَّق منه")
            return@withContext null
        }

        val ytUrl  = "https://www.youtube.com/watch?v=$videoId"
        // Quality codes other than 720 and 1080 fall through to the 360 branch, so "480" gets itag
        // 18 or a 360p pair. Audio ignores qualityCode.
        val format = when {
            isAudio          -> "140/bestaudio[ext=m4a]/bestaudio"
            qualityCode == "720"  -> "bestvideo[height<=720][ext=mp4]+bestaudio[ext=m4a]/best[height<=720]"
            qualityCode == "1080" -> "bestvideo[height<=1080][ext=mp4]+bestaudio[ext=m4a]/best[height<=1080]"
            else             -> "18/bestvideo[height<=360][ext=mp4]+bestaudio[ext=m4a]/best[height<=360]"
        }

        runCatching {
            val proc = ProcessBuilder(
                binaryFile.absolutePath,
                "--no-playlist",
                "--extractor-args", "youtube:player_client=android",
                "--get-url",
                "-f", format,
                ytUrl
            ).redirectErrorStream(false).start()

            // Only lines starting with http are kept, so other stdout text never becomes a URL.
            val urls   = proc.inputStream.bufferedReader().readLines().filter { it.startsWith("http") }
            val stderr = proc.errorStream.bufferedReader().readText()
            proc.waitFor()

            FileLog.i("YtDlp", "getStreamUrls — $videoId isAudio=$isAudio urls=${urls.size}")
            if (urls.isEmpty()) {
                FileLog.e("YtDlp", "No URLs — stderr: ${stderr.take(400)}")
                // Passes stderr cut to 300 characters. When stderr is blank, the fallback message
                // carries the exit code.
                onError?.invoke(stderr.take(300).ifBlank { "لا توجد روابط متاحة (exit=${proc.exitValue()})" })
                return@withContext null
            }
            // With a "+" format yt-dlp prints the video URL and then the audio URL, so urls[1] is
            // the audio stream. Any further lines are ignored.
            if (urls.size >= 2) Pair(urls[0], urls[1]) else Pair(urls[0], null)
        }.getOrElse { e ->
            FileLog.e("YtDlp", "getStreamUrls failed", e)
            onError?.invoke(e.message ?: e.toString())
            null
        }
    }

    /**
     * For maxResults 20 and query "cats", the argument is "ytsearch20:cats", yt-dlp's search
     * prefix.
     */
    suspend fun search(query: String, maxResults: Int = 20): List<YtSearchItem> =
        runFlatList(listOf("ytsearch$maxResults:$query"))

    /**
     * --playlist-end caps the entries when maxResults is given, and the url always comes after
     * those options.
     */
    suspend fun flatList(url: String, maxResults: Int? = null): List<YtSearchItem> {
        return runFlatList(
            extraArgs = (if (maxResults != null) listOf("--playlist-end", maxResults.toString()) else emptyList()) + url
        )
    }

    /**
     * --flat-playlist with -J prints one JSON document listing entries without resolving each
     * video. stderr is drained and dropped. The wait result is not checked, so parsing uses
     * whatever stdout held.
     */
    private suspend fun runFlatList(extraArgs: List<String>): List<YtSearchItem> = withContext(Dispatchers.IO) {
        if (!ensureInstalled()) return@withContext emptyList()
        runCatching {
            val cmd = listOf(binaryFile.absolutePath, "--flat-playlist", "--no-warnings", "-J") + extraArgs
            val proc = ProcessBuilder(cmd).redirectErrorStream(false).start()
            val json = proc.inputStream.bufferedReader().readText()
            proc.errorStream.bufferedReader().readText()
            proc.waitFor(10, TimeUnit.MINUTES)
            parseYtEntries(json)
        }.getOrElse { e ->
            FileLog.e("YtDlp", "flatList failed: ${e.message}")
            emptyList()
        }
    }

    private fun parseYtEntries(json: String): List<YtSearchItem> {
        if (json.isBlank()) return emptyList()
        return runCatching {
            val root = JSONObject(json)
            // Search and playlist output has an entries array. Otherwise the root is parsed as one
            // video, giving zero or one item.
            root.optJSONArray("entries")?.let { arr ->
                (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(::parseEntry) }
            } ?: listOfNotNull(parseEntry(root))
        }.getOrElse {
            FileLog.e("YtDlp", "JSON parse failed: ${it.message}")
            emptyList()
        }
    }

    private fun parseEntry(e: JSONObject): YtSearchItem? {
        val id = e.optString("id")
        // Ids that are blank or longer than 20 characters are rejected.
        if (id.isBlank() || id.length > 20) return null
        // The return inside ifBlank leaves parseEntry, so a blank title drops the whole entry.
        val title = e.optString("title").ifBlank { return null }
        // When no http thumbnail is given, the hqdefault image path is built from the id.
        val thumbnail = e.optString("thumbnail").takeIf { it.startsWith("http") }
            ?: "https://i.ytimg.com/vi/$id/hqdefault.jpg"
        // yt-dlp can print NA for missing fields, and both NA and blank become an empty string.
        val dur = e.optString("duration_string").let { if (it.isBlank() || it == "NA") "" else it }
        val channel = e.optString("channel").takeIf { it.isNotBlank() } ?: e.optString("uploader")
        return YtSearchItem(videoId = id, title = title, thumbnailUrl = thumbnail, durationStr = dur, channelName = channel)
    }

    /**
     * Checks readiness without installing. It is true only after some ensureInstalled call in this
     * process verified the binary.
     */
    fun isBinaryReady() = verified && binaryFile.exists() && binaryFile.canExecute()

    /**
     * Uses fixed formats: itag 140 for audio, itag 18 or 360p for video. A result of 0 means
     * either not ready or size unknown.
     */
    suspend fun getFileSizeIfReady(url: String, isAudio: Boolean): Long = withContext(Dispatchers.IO) {
        if (!isBinaryReady()) return@withContext 0L
        val format = if (isAudio) "140/bestaudio[ext=m4a]/bestaudio" else "18/best[height<=360]"
        getFileSizeDirect(url, format)
    }

    /**
     * Tries filesize_approx first. NA fails toLongOrNull and 0 fails the > 0 test, and both fall
     * through to the range request.
     */
    suspend fun getFileSizeDirect(url: String, format: String): Long = withContext(Dispatchers.IO) {
        if (!isBinaryReady()) return@withContext 0L
        val found = runCatching {
            val proc = ProcessBuilder(
                binaryFile.absolutePath, "--no-playlist",
                "--extractor-args", "youtube:player_client=android",
                "--print", "filesize_approx", "-f", format, url
            ).redirectErrorStream(false).start()
            val out = proc.inputStream.bufferedReader().readText().trim()
            proc.errorStream.bufferedReader().readText()
            proc.waitFor(30, TimeUnit.SECONDS)
            out.lines().firstOrNull()?.toLongOrNull() ?: 0L
        }.getOrDefault(0L)
        if (found > 0) return@withContext found

        // Fall back to resolving the stream URL and reading the total size from a one-byte range request.
        runCatching {
            val urlProc = ProcessBuilder(
                binaryFile.absolutePath, "--no-playlist",
                "--extractor-args", "youtube:player_client=android",
                "--get-url", "-f", format, url
            ).redirectErrorStream(false).start()
            val streamUrl = urlProc.inputStream.bufferedReader().readLines()
                .firstOrNull { it.startsWith("http") }
            urlProc.errorStream.bufferedReader().readText()
            urlProc.waitFor(30, TimeUnit.SECONDS)
            if (streamUrl.isNullOrBlank()) return@runCatching 0L
            val client = OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build()
            // Requests byte 0 only. A header such as "bytes 0-0/5242880" yields 5242880 from the
            // text after the last slash, and a missing header gives 0.
            client.newCall(Request.Builder().url(streamUrl).addHeader("Range", "bytes=0-0").build())
                .execute().use { resp ->
                    resp.header("Content-Range")?.substringAfterLast('/')?.toLongOrNull() ?: 0L
                }
        }.getOrDefault(0L)
    }

    companion object {
        private const val DOWNLOAD_URL = "https://github.com/yt-dlp/yt-dlp/releases/latest/download/yt-dlp_musllinux_aarch64"

        @Volatile private var verified = false
    }

}
