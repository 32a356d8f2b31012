package com.garsario.ui.youtube

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.Operation
import androidx.work.WorkInfo
import com.garsario.AppGraph
import com.garsario.GarsaRioApp
import com.garsario.core.FileLog
import com.garsario.core.model.DownloadRecord
import com.garsario.core.model.HistoryEntry
import com.garsario.core.model.ItemType
import com.garsario.core.model.WatchHistoryEntry
import com.garsario.core.model.YoutubeQuality
import com.garsario.core.model.YtSearchItem
import com.garsario.core.naming.TextSimilarity
import com.garsario.core.ytdlp.YtDlpManager
import com.garsario.data.repo.YoutubeRepository
import com.garsario.work.Notifications
import java.net.URLEncoder
import java.util.LinkedHashSet
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class YoutubeBrowseViewModel(app: Application) : AndroidViewModel(app) {
    internal val graph: AppGraph = (app as GarsaRioApp).graph
    internal val repo: YoutubeRepository = graph.youtubeRepo
    internal val ytDlp: YtDlpManager = YtDlpManager(app)

    private val _query = MutableStateFlow("")
    val query = _query.asStateFlow()

    private val _results = MutableStateFlow<List<YtSearchItem>>(emptyList())
    val results = _results.asStateFlow()

    // Fuzzy matches from the local download history for the current query.
    private val _libraryMatches = MutableStateFlow<List<HistoryEntry>>(emptyList())
    val libraryMatches = _libraryMatches.asStateFlow()

    // Filter on the result set; defaults to PLAYLISTS.
    private val _filter = MutableStateFlow(BrowseFilter.PLAYLISTS)
    val filter = _filter.asStateFlow()
    val filteredResults: StateFlow<List<YtSearchItem>> = combine(_results, _filter) { r, f ->
        com.garsario.ui.youtube.filteredResults(r, f)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    private val _isLoading = MutableStateFlow(false)
    val isLoading = _isLoading.asStateFlow()

    internal val _statusMsg = MutableStateFlow<String?>(null)
    val statusMsg = _statusMsg.asStateFlow()

    fun setQuery(q: String) { _query.value = q }

    val searchHistory: StateFlow<List<String>> = graph.settings.ytSearchHistory
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    fun removeHistory(query: String) { viewModelScope.launch { graph.settings.removeYtSearchHistory(query) } }
    fun clearHistory() { viewModelScope.launch { graph.settings.clearYtSearchHistory() } }
    fun setFilter(f: BrowseFilter) { _filter.value = f }

    private var searchJob: Job? = null
    private var libraryJob: Job? = null

    fun search() {
        val q = _query.value.trim()
        if (q.isBlank()) return
        // Cancel any in-flight search so pressing Search again never lets an older
        // result clobber the one initiated by the latest press.
        searchJob?.cancel()
        libraryJob?.cancel()
        // A fresh search starts on the playlists filter.
        _filter.value = BrowseFilter.PLAYLISTS
        // Fuzzy-match the local download history on the query itself (instant, no
        // network) — catches "I kind of remember this" entries before YouTube results.
        // Skipped for URLs (not a search intent).
        _libraryMatches.value = emptyList()
        if (!q.startsWith("http://") && !q.startsWith("https://")) {
            libraryJob = viewModelScope.launch(Dispatchers.Default) {
                val entries = graph.downloadHistory.loadAll()
                val scored = entries.mapNotNull { e ->
                    val s = maxOf(
                        TextSimilarity.searchScore(q, e.title),
                        TextSimilarity.searchScore(q, e.filename),
                        TextSimilarity.searchScore(q, e.subFolder) * 0.9,
                    )
                    // Entries scoring 0 are dropped. The subfolder score is weighted by 0.9, so a
                    // title or filename match wins a tie.
                    if (s > 0.0) e to s else null
                }
                // This coroutine is tracked by libraryJob, so a newer search cancels it and an older
                // search's matches are dropped. The list keeps the top 8 by
                // score.
                if (!isActive) return@launch
                _libraryMatches.value = scored.sortedByDescending { it.second }.take(8).map { it.first }
            }
        }
        searchJob = viewModelScope.launch {
            _isLoading.value = true
            _statusMsg.value = null
            graph.settings.addYtSearchHistory(q)
            // Record the trimmed query once per real search.
            graph.searchStats.record(q, "youtube")
            val isUrl = q.startsWith("http://") || q.startsWith("https://")
            // URLs are resolved directly; text queries run yt-dlp, InnerTube and the
            // playlist search in parallel and merge the results, deduped by videoId,
            // yt-dlp first. InnerTube's list is used alone when yt-dlp returns nothing.
            val raw: List<YtSearchItem> = if (isUrl) {
                fetchPlaylistItems(q)
            } else {
                val ytdlpDeferred = async { ytDlpSearch(this@YoutubeBrowseViewModel, q) }
                val innertubeDeferred = async(Dispatchers.IO) { innerTubeSearch(this@YoutubeBrowseViewModel, q) }
                val playlistDeferred = async(Dispatchers.IO) { playlistsSearch(this@YoutubeBrowseViewModel, q) }
                // All three searches are started before any await, so they overlap. The yt-dlp
                // search runs on the launching coroutine's dispatcher, and the two repository
                // calls run on IO.
                val ytdlpResults = ytdlpDeferred.await().toMutableList()
                val innertubeResults = innertubeDeferred.await()
                val playlistResults = playlistDeferred.await()

                if (ytdlpResults.isNotEmpty()) {
                    // When yt-dlp returned fewer than 10 results, InnerTube's extra
                    // videos fill the gap.
                    val seen = LinkedHashSet<String>()
                    // Always keep the non-video results from InnerTube.
                    val nonVideoResults = innertubeResults.filter { it.itemType != ItemType.VIDEO }
                    // Append InnerTube extras that yt-dlp missed (yt-dlp first, InnerTube fills gaps).
                    val ytdlpIds = ytdlpResults.map { it.videoId }.toSet()
                    // InnerTube videos are added only while yt-dlp has under 10 results. At 10 or
                    // more, only InnerTube's non-video items are appended.
                    val extra = if (ytdlpResults.size < 10) {
                        innertubeResults.filter { it.itemType == ItemType.VIDEO && it.videoId !in ytdlpIds }
                    } else emptyList()
                    // Non-video InnerTube items are not checked against the yt-dlp ids, so a
                    // shared videoId can appear twice. Only the playlist results are deduped
                    // against everything gathered so far.
                    ytdlpResults.addAll(nonVideoResults + extra)
                    ytdlpResults.forEach { seen += it.videoId }
                    // The playlist search results come last and skip any videoId already present.
                    ytdlpResults + playlistResults.filter { it.videoId !in seen }
                } else {
                    // InnerTube-first (yt-dlp returned nothing).
                    val seen = LinkedHashSet<String>()
                    innertubeResults.forEach { seen += it.videoId }
                    // With yt-dlp empty, InnerTube's full list comes first and playlist hits are
                    // appended without duplicate videoIds.
                    innertubeResults + playlistResults.filter { it.videoId !in seen }
                }
            }
            // The loading flag is cleared only on this path, so if a search throws or is
            // cancelled, isLoading stays true until a later search finishes.
            _results.value = raw
            _isLoading.value = false
            if (raw.isEmpty()) _statusMsg.value = "لا توجد نتائج — تحقق من الاتصال أو البحث"
        }
    }

    val downloads = repo.downloadsFlow()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Persisted download-queue records that are paused.
    val pausedDownloads = repo.downloadRecordsFlow()
        .map { records -> records.filter { it.status == "paused" } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Global download speed limit (KB/s), applied at enqueue time.
    private val downloadSpeedKbps = graph.settings.downloadSpeedKbps
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    // Optional download API base URL from settings. When set, download() gives the
    // quality a GET {url}/fetch?url=…&quality_code=…&download_type=… download URL.
    private val apiUrlFlow = graph.settings.youtubeApiUrl
        .stateIn(viewModelScope, SharingStarted.Eagerly, "")

    suspend fun fetchSizes(item: YtSearchItem): Map<String, Long> = withContext(Dispatchers.IO) {
        // Piped sizes first; they count only when some non-duration entry is > 0.
        val pipedSizes = repo.fetchAllSizesFromPiped(item.videoId)
        val pipedOk = pipedSizes.any { it.key != "_dur" && it.value > 0L }
        // InnerTube is queried when Piped gave no usable size or no duration, so a good Piped size
        // set with a zero "_dur" still costs a second lookup.
        val inTubeSizes = if (!pipedOk || (pipedSizes["_dur"] ?: 0L) == 0L) {
            repo.fetchAllFileSizesFromInnerTube(item.videoId)
        } else emptyMap()
        // With Piped sizes, InnerTube only supplies a missing duration. Without them,
        // InnerTube's sizes are used only when some video size is > 0; otherwise the
        // result is empty rather than a set of 0 B estimates.
        val sizes = if (pipedOk) {
            // Piped's sizes are kept whole; InnerTube adds only "_dur", and only when Piped's
            // duration is missing or 0 while InnerTube's is positive. The !! cannot fail because
            // that positive check just passed.
            pipedSizes + if ((pipedSizes["_dur"] ?: 0L) == 0L && (inTubeSizes["_dur"] ?: 0L) > 0L) {
                mapOf("_dur" to inTubeSizes["_dur"]!!)
            } else emptyMap()
        } else {
            val hasRealVideoSizes = inTubeSizes.any { it.key != "_dur" && it.value > 0L }
            if (hasRealVideoSizes) inTubeSizes else emptyMap()
        }
        // Audio estimates: a quarter / half of the full audio size when known,
        // otherwise derived from the duration at 32 / 64 kbps.
        val audioFullSize = sizes["audio"] ?: 0L
        // Duration: parsed from the item's duration text, else the fetched "_dur".
        val durationSecs = parseDurationStr(item.durationStr).takeIf { it > 0L }
            ?: sizes["_dur"]
            ?: 0L
        // Bytes from bits: a 240 s track at 32 kbps gives 240 * 32000 / 8 = 960000 bytes. A known
        // full audio size of 4000000 instead gives 1000000 for audio32 and 2000000 for audio64.
        val est32  = if (audioFullSize > 0) audioFullSize / 4L else if (durationSecs > 0) durationSecs * 32_000L  / 8L else 0L
        val est64  = if (audioFullSize > 0) audioFullSize / 2L else if (durationSecs > 0) durationSecs * 64_000L  / 8L else 0L
        sizes + mapOf("audio32" to est32, "audio64" to est64)
    }

    /** Whether [videoId] was enqueued this session for the given video/audio mode. */
    fun wasDownloadedThisSession(videoId: String, isAudio: Boolean): Boolean =
        "$videoId:$isAudio" in downloadedThisSession
    internal val downloadedThisSession = mutableSetOf<String>()
    private val recentEnqueue = mutableMapOf<String, Long>()

    fun download(item: YtSearchItem, isAudio: Boolean, qualityCode: String, subFolder: String? = null, playlistIndex: Int = 0, batchAnchorMsOverride: Long? = null) {
        // De-dup: a fast/double tap (or a re-render replaying the handler) must not
        // enqueue the same item twice. Key on id+type+quality; ignore repeats <3s apart.
        val enqueueKey = "${item.videoId}:$isAudio:$qualityCode"
        val now = System.currentTimeMillis()
        // A key that has never been seen reads as 0, so the difference from now is large and the
        // first tap always passes. Entries are never removed, so the map grows by one key per
        // distinct id, mode and quality.
        if (now - (recentEnqueue[enqueueKey] ?: 0L) < 3000L) return
        recentEnqueue[enqueueKey] = now
        val ytUrl = "https://www.youtube.com/watch?v=${item.videoId}"
        // Audio without an audio quality code falls back to audio32.
        val code = if (isAudio && !qualityCode.startsWith("audio")) "audio32" else qualityCode
        // When a download API is configured, its fetch URL becomes the download URL.
        val base = apiUrlFlow.value.trim().trimEnd('/')
        // With no API base configured, downloadUrl is empty and the item carries only youtubeUrl
        // and qualityCode.
        val dl = if (base.isNotEmpty()) {
            // The watch URL is percent-encoded so its "?" and "=" don't split the outer query
            // string. The code value is inserted without encoding.
            val u = URLEncoder.encode(ytUrl, "UTF-8")
            "$base/fetch?url=$u&quality_code=$code&download_type=${if (isAudio) "audio" else "video"}"
        } else ""
        val quality = YoutubeQuality(
            label = if (isAudio) "صوت" else "${qualityCode}p",
            estimatedSize = 0L,
            downloadUrl = dl,
            youtubeUrl = ytUrl,
            qualityCode = code,
        )
        // One notification id shared by the download work and its queue record.
        val notifId = Notifications.freshDownloadNotifId(6000)
        // Only batch items (index 1 and up) carry an anchor time. A single download stores 0.
        // downloadAll passes one shared anchor so a whole batch has the same value.
        val batchAnchorMs = if (playlistIndex > 0) (batchAnchorMsOverride ?: System.currentTimeMillis()) else 0L
        val wm = repo.enqueueDownload(
            quality, item.title, subFolder, isAudio, 0, 1.0f, "DISABLED",
            notificationId = notifId, maxDownloadSpeedKbps = downloadSpeedKbps.value,
            playlistIndex = playlistIndex,
            batchAnchorMs = batchAnchorMs,
        )
        // Persist a queue record so the download can be paused and resumed.
        viewModelScope.launch {
            graph.settings.saveDownloadRecord(
                DownloadRecord(
                    wm.toString(), item.title, ytUrl, code, isAudio, 0, 1.0f, "DISABLED",
                    subFolder ?: "", notifId, "active",
                    playlistIndex = playlistIndex,
                    batchAnchorMs = batchAnchorMs,
                )
            )
        }
        // Mark this video as enqueued for the rest of the session.
        downloadedThisSession += "${item.videoId}:$isAudio"
        FileLog.i("Browse", "تمت جدولة: \"${item.title.take(50)}\" (${if (!isAudio) "${qualityCode}p" else "صوت"})")
        _statusMsg.value = "✓ بدأ تنزيل «${item.title.take(30)}»"
    }

    // Marks the queue record as paused (when there is one) and cancels the work.
    fun pauseDownload(workId: UUID) {
        viewModelScope.launch {
            // Only the first emission of the stored records is read, so the snapshot is taken at
            // pause time.
            val record = graph.settings.downloadRecords.first()
                .firstOrNull { it.uuid == workId.toString() }
            if (record != null) {
                graph.settings.saveDownloadRecord(record.copy(status = "paused"))
            }
            // The work is cancelled even when no record exists, so such a download just stops with
            // nothing left to resume.
            repo.cancelDownload(workId)
        }
    }

    fun resumeDownload(record: DownloadRecord) {
        viewModelScope.launch {
            // Resuming creates new work with a new id, and the record is saved again under that id
            // with its status set back to active.
            val newId = repo.resumeDownload(record)
            graph.settings.saveDownloadRecord(
                record.copy(uuid = newId.toString(), status = "active")
            )
        }
    }

    fun dismissPaused(record: DownloadRecord) {
        viewModelScope.launch { graph.settings.removeDownloadRecord(record.uuid) }
    }

    fun cancelDownload(workId: UUID): Operation = repo.cancelDownload(workId)

    // Cancel every active (running/queued) download at once and drop their
    // queue records.
    fun cancelAllDownloads() {
        // This reads the current downloads value, which stays empty until something collects
        // downloads, because it uses WhileSubscribed sharing.
        val active = downloads.value.filter {
            it.state == WorkInfo.State.RUNNING || it.state == WorkInfo.State.ENQUEUED
        }
        active.forEach { repo.cancelDownload(it.id) }
        viewModelScope.launch {
            com.garsario.ui.youtube.cancelAllDownloads(active, this@YoutubeBrowseViewModel)
        }
        if (active.isNotEmpty()) _statusMsg.value = "تم إلغاء ${active.size} تنزيل"
    }

    // Queue every item at once as one batch.
    fun downloadAll(
        items: List<YtSearchItem>,
        isAudio: Boolean,
        qualityCode: String = "360",
        playlistTitle: String? = null,
    ) {
        viewModelScope.launch {
            // One batch of pending records sharing an anchor time; items already queued are
            // skipped, and the download watcher starts them as slots free up.
            com.garsario.ui.youtube.downloadAll(isAudio, qualityCode, this@YoutubeBrowseViewModel, items, playlistTitle)
        }
    }

    fun clearStatus() { _statusMsg.value = null }

    // Resolves a pasted URL: yt-dlp's flat list first, then playlist, channel
    // (its playlists) or single-video lookups through the repository.
    suspend fun fetchPlaylistItems(url: String): List<YtSearchItem> = withContext(Dispatchers.IO) {
        val items = ytDlp.flatList(url)
        // A non-empty yt-dlp flat list wins outright. The repository fallbacks run only when it is
        // empty.
        if (items.isNotEmpty()) return@withContext items
        val isPlaylist = url.contains("list=") || url.contains("/playlist?")
        // Channel detection runs only for non-playlist URLs. It matches /channel/UC…, /@handle,
        // /c/… and /user/… paths.
        val isChannel = !isPlaylist &&
            Regex("/(channel/UC[\\w-]+|@[\\w.-]+|c/[\\w.-]+|user/[\\w.-]+)").containsMatchIn(url)
        if (isPlaylist) {
            repo.playlistItemsFromUrl(url)
        } else if (isChannel) {
            // A /channel/UC id is read straight from the URL. Other forms, or a failed match, fall
            // back to the repository resolver.
            val channelId = (if (url.contains("/channel/UC")) {
                Regex("/channel/(UC[\\w-]+)").find(url)?.groupValues?.getOrNull(1)
            } else null) ?: repo.resolveChannelIdFromUrl(url)
            if (channelId != null) {
                repo.fetchChannelPlaylists(channelId).map { (playlistId, title) ->
                    YtSearchItem(playlistId, title, "", "", "", ItemType.PLAYLIST)
                }
            } else emptyList()
        } else {
            listOfNotNull(repo.videoItemFromUrl(url))
        }
    }

    fun logWatchHistory(
        videoId: String,
        title: String,
        thumbnailUrl: String = "",
        channelName: String = "",
        viewCountStr: String = "",
        publishedStr: String = "",
    ) {
        // Entries with a blank videoId are not recorded.
        if (videoId.isBlank()) return
        viewModelScope.launch {
            graph.settings.addWatchHistoryEntry(
                WatchHistoryEntry(
                    videoId, title, thumbnailUrl, channelName, viewCountStr, publishedStr,
                    System.currentTimeMillis(),
                )
            )
        }
    }

    private fun parseDurationStr(str: String): Long = com.garsario.data.repo.parseDurationStr(str)
}
