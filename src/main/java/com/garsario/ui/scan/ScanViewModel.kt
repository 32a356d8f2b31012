/*
 * Scans a user-picked document tree for audio files, measures each file's duration and bitrate,
 * and publishes the results as a ScanUiState flow grouped by relative folder. When a folder is
 * picked, its permission is persisted and the scan runs as a background session job. The scan then
 * regroups the files and caches them under "scan_last". On construction that cache is reloaded, so
 * the last results show again. The threshold picks which files count as uncompressed, and
 * compressUncompressed queues those files for in-place compression at the target bitrate.
 */
package com.garsario.ui.scan

import android.app.Application
import android.media.MediaMetadataRetriever
import android.net.Uri

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.garsario.AppGraph
import com.garsario.GarsaRioApp
import com.garsario.core.AppLocale
import com.garsario.core.ResultCache
import com.garsario.core.model.JobParams
import com.garsario.core.model.Operation

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

class ScanViewModel(app: Application) : AndroidViewModel(app) {

    private val appCtx = app as GarsaRioApp
    private val graph = appCtx.graph
    private var treeUri: Uri? = null
    /**
     * Replaced whole by a scan or a cache restore; regroup, saveCached, the count and compression
     * all read it.
     */
    private var allFiles: List<ScanFile> = emptyList()

    private val _ui = MutableStateFlow(ScanUiState())
    val ui: StateFlow<ScanUiState> = _ui.asStateFlow()

    val hasFolder: Boolean get() = treeUri != null

    /** عدد الملفات فوق العتبة. */
    val uncompressedCount: Int get() = allFiles.count { it.kbps > _ui.value.thresholdKbps }

    fun setThreshold(v: Int) {
        // Out-of-range input is clamped, so 8 becomes 16 and 500 becomes 320.
        _ui.value = _ui.value.copy(thresholdKbps = v.coerceIn(16, 320))
        regroup()
    }

    fun setTarget(v: Int) {
        // Same 16..320 clamp as the threshold, but no regroup follows.
        _ui.value = _ui.value.copy(targetKbps = v.coerceIn(16, 320))
    }

    init {
        // Reading and parsing the cache runs off the main thread.
        viewModelScope.launch(Dispatchers.IO) { restoreCached() }
    }

    /** النتائج السابقة لا تُمسح بإغلاق التطبيق — تُستعاد فور الفتح. */
    private fun restoreCached() {
        // No cache entry, a blank uri or a missing files array each leaves the default state
        // untouched.
        val root = ResultCache.load(getApplication(), "scan_last") ?: return
        val uri = root.optString("uri").takeIf { it.isNotBlank() } ?: return
        val arr = root.optJSONArray("files") ?: return
        val files = (0 until arr.length()).map { _jsonToScanFile(arr.getJSONObject(it)) }
        treeUri = Uri.parse(uri)
        allFiles = files
        // Replaces the whole state rather than copying it; threshold and target fall back to 96
        // and 32 kbps when absent.
        _ui.value = ScanUiState(
            folderName = root.optString("folderName"),
            scanning = false,
            done = true,
            totalFiles = files.size,
            totalBytes = files.sumOf { it.ref.size },
            thresholdKbps = root.optInt("threshold", 96),
            targetKbps = root.optInt("target", 32),
            restoredAt = root.optLong("savedAt")
        )
        // Runs after the state is replaced, since the new state was built without groups.
        regroup()
    }

    private fun saveCached() {
        // Nothing is written until a folder is known.
        val uri = treeUri?.toString() ?: return
        val arr = JSONArray()
        allFiles.forEach { arr.put(_scanFileToJson(it)) }
        ResultCache.save(getApplication(), "scan_last", JSONObject().apply {
            put("uri", uri)
            put("folderName", _ui.value.folderName)
            put("threshold", _ui.value.thresholdKbps)
            put("target", _ui.value.targetKbps)
            put("savedAt", System.currentTimeMillis())
            put("files", arr)
        })
    }

    /** يُستدعى بعد أن يختار المستخدم مجلداً. */
    fun onFolderPicked(uri: Uri) {
        treeUri = uri
        graph.saf.persistPermission(uri)
        viewModelScope.launch {
            val folderName = withContext(Dispatchers.IO) {
                graph.saf.displayName(uri)
            }
            // Clears the old groups and marks scanning before the background work starts.
            _ui.value = _ui.value.copy(scanning = true, done = false, folderName = folderName, groups = emptyList())
            appCtx.graph.runBackground(
                label = "مسح الملفات — $folderName",
                notifId = AppGraph.BackgroundNotifIds.FOLDER_PROBE
            ) {
                // المسح يُسجَّل كجلسة.
                val jobs = appCtx.jobs
                // The session job opens before listing and is finished with the file count only
                // after results are cached.
                val sessionId = jobs.createSessionJob(
                    Operation.SCAN_SESSION,
                    uri.toString(),
                    titleText = AppLocale.wrap(appCtx).getString(com.garsario.R.string.session_scan_title, folderName)
                )
                // Files are probed one after another on the IO dispatcher; allFiles changes only
                // when the whole list is built.
                allFiles = withContext(Dispatchers.IO) {
                    graph.saf.listMedia(uri, audio = true).map { ref ->
                        val (dur, kbps) = probe(ref)
                        ScanFile(ref, dur, kbps)
                    }
                }
                _ui.value = _ui.value.copy(
                    scanning = false,
                    done = true,
                    totalFiles = allFiles.size,
                    totalBytes = allFiles.sumOf { it.ref.size }
                )
                regroup()
                saveCached()
                jobs.finishSessionJob(sessionId, allFiles.size)
            }
        }
    }

    private fun regroup() {
        // Files with a blank relative path share the "(الجذر)" group; groups sort by folder
        // string, so "Music/A" comes before "Music/B".
        val groups = allFiles
            .groupBy { it.ref.relativePath.ifBlank { "(الجذر)" } }
            .map { (folder, files) -> ScanGroup(folder, files) }
            .sortedBy { it.folder }
        _ui.value = _ui.value.copy(groups = groups)
    }

    private fun probe(ref: com.garsario.data.saf.MediaRef): Pair<Long, Int> {
        val r = MediaMetadataRetriever()
        return try {
            r.setDataSource(getApplication(), Uri.parse(ref.uri))
            val durMs = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
            val bps = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)?.toIntOrNull()
            // Metadata 128000 bps gives 128 kbps. Without usable bitrate metadata, size and
            // duration are used: 1,000,000 bytes over 62,500 ms gives 8,000,000 bits / 62,500 =
            // 128, since bits per millisecond equal kbps.
            val kbps = when {
                bps != null && bps > 0 -> bps / 1000
                durMs > 0L && ref.size > 0L -> ((ref.size * 8L) / durMs).toInt()
                else -> 0
            }
            durMs to kbps
        } catch (_: Exception) {
            // Any failure yields zero duration and 0 kbps, so the file stays listed but never
            // exceeds a threshold of 16 or more.
            0L to 0
        } finally {
            // A failing release is swallowed so it cannot replace the returned pair.
            runCatching { r.release() }
        }
    }

    /** يضغط كل ملف فوق العتبة إلى الهدف — كضغط مباشر (in-place) في نفس المجلد. */
    suspend fun compressUncompressed(): Long? {
        // Returns null when no folder is set or nothing exceeds the threshold; otherwise returns
        // the value from createAndEnqueue.
        val folder = treeUri ?: return null
        val threshold = _ui.value.thresholdKbps
        // Strictly greater, as in uncompressedCount: a 96 kbps file with threshold 96 is left
        // alone.
        val targets = allFiles.filter { it.kbps > threshold }.map { it.ref }
        if (targets.isEmpty()) return null
        return appCtx.jobs.createAndEnqueue(
            op = Operation.AUDIO_COMPRESS_INPLACE,
            params = JobParams(bitrateKbps = _ui.value.targetKbps),
            treeUri = folder,
            files = targets
        )
    }


    // محوّلات JSON لعناصر المسح.
    private fun _scanFileToJson(scanFile: ScanFile): org.json.JSONObject = org.json.JSONObject().apply {
        // Keys must match those read back in _jsonToScanFile.
        put("uri", scanFile.ref.uri)
        put("name", scanFile.ref.name)
        put("mime", scanFile.ref.mime)
        put("size", scanFile.ref.size)
        put("lastMod", scanFile.ref.lastModified)
        put("relPath", scanFile.ref.relativePath)
        put("dur", scanFile.durationMs)
        put("kbps", scanFile.kbps)
    }
    /**
     * uri and name use getString and throw when missing; the other fields default to 0 or empty,
     * and mime defaults to audio/mpeg.
     */
    private fun _jsonToScanFile(json: org.json.JSONObject): ScanFile = ScanFile(
        ref = com.garsario.data.saf.MediaRef(
            uri = json.getString("uri"),
            name = json.getString("name"),
            mime = json.optString("mime", "audio/mpeg"),
            size = json.optLong("size"),
            lastModified = json.optLong("lastMod"),
            relativePath = json.optString("relPath")
        ),
        durationMs = json.optLong("dur"),
        kbps = json.optInt("kbps")
    )

}
