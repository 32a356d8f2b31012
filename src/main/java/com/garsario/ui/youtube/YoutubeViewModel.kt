/*
 * Drives the YouTube screen: it checks a link, analyzes it through YoutubeRepository, keeps the
 * result, selection and dialogs in one YoutubeUiState flow, and turns the user's choices into
 * WorkManager downloads and saved DownloadRecords. A link arrives from setUrl, the clipboard or
 * another screen. It passes through analyze, and then startSizeLoading fills in item sizes one at
 * a time. Download requests go through time-window debounce maps, a backlog or history or disk
 * duplicate check (findDuplicate), and then a direct enqueue or pending-record writes. Group and
 * bulk actions join WorkInfo entries to records by matching each work id to the record uuid, and
 * downloadGroups merges works, records and completed items into per-folder groups for display.
 */
package com.garsario.ui.youtube

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.os.Environment
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.Operation
import androidx.work.WorkInfo
import com.garsario.AppGraph
import com.garsario.GarsaRioApp
import com.garsario.core.FileLog
import com.garsario.core.model.CompletedItem
import com.garsario.core.model.DownloadRecord
import com.garsario.core.model.DownloadType
import com.garsario.core.model.HistoryEntry
import com.garsario.core.model.PlaybackSpeed
import com.garsario.core.model.PlaylistItem
import com.garsario.core.model.SilenceMode
import com.garsario.core.model.WatchHistoryEntry
import com.garsario.core.model.YoutubeAnalyzeResponse
import com.garsario.core.ytdlp.YtDlpManager
import com.garsario.data.db.AnalysisHistoryDao
import com.garsario.data.db.FavoritesDao
import com.garsario.data.history.DownloadHistoryStore
import com.garsario.data.repo.MissingItem
import com.garsario.data.repo.PlaylistMatcher
import com.garsario.data.repo.YoutubeRepository
import com.garsario.data.repo.checkPlaylistMissing
import com.garsario.data.repo.extractYoutubeVideoId
import java.io.File
import java.util.Collections
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ═══════════════════════════════════════════════════────
// نموذج العرض — YouTube Screen
// ═══════════════════════════════════════════════════────

class YoutubeViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The cast fails at construction unless the Application is a GarsaRioApp, so every dependency
     * below is taken from that app's graph.
     */
    internal val graph: AppGraph = (app as GarsaRioApp).graph
    internal val repo: YoutubeRepository = graph.youtubeRepo
    internal val historyStore: DownloadHistoryStore = graph.downloadHistory
    private val favDao: FavoritesDao = graph.favoritesDao
    private val analysisDao: AnalysisHistoryDao = graph.analysisHistoryDao

    /**
     * This is internal rather than private so that code in this module that is handed this view
     * model can read and update it; the UI sees only the read-only state below.
     */
    internal val _state = MutableStateFlow(YoutubeUiState())
    val state: StateFlow<YoutubeUiState> = _state.asStateFlow()

    init {
        // Keep the favorite markers in sync with the database.
        viewModelScope.launch {
            // The collection runs in viewModelScope, so it stops when the view model is cleared
            // and never outlives the screen.
            favDao.observeYtFavorites().collect(FavoritesCollector(this@YoutubeViewModel))
        }
    }

    /**
     * This is recomputed whenever any of the three sources emits. WhileSubscribed(5000) keeps the
     * upstream running for 5 s after the last collector leaves, so a quick resubscribe reuses it.
     * It holds an empty list until the first combination is ready.
     */
    internal val downloadGroups: StateFlow<List<DownloadGroup>> = combine(
        repo.downloadsFlow(),
        repo.downloadRecordsFlow(),
        graph.settings.allCompletedPlaylistItems,
    ) { downloads, records, completedItems ->
        buildDownloadGroups(downloads, records, completedItems)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000L), emptyList())

    // عنوان السحاب المحفوظ في التفضيلات
    internal val apiUrlFlow: StateFlow<String> =
        graph.settings.youtubeApiUrl.stateIn(viewModelScope, SharingStarted.Eagerly, "")

    /**
     * Eagerly started so that .value already holds the stored limit when the enqueue methods read
     * it synchronously; it reads 0 until the setting has loaded, and apiUrlFlow above behaves the
     * same with an empty string.
     */
    internal val downloadSpeedKbps: StateFlow<Int> =
        graph.settings.downloadSpeedKbps.stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    // ── 重複下載防護：追蹤近期入隊的 itemKey（同一視頻的去重鍵）──────────────
    // itemKey = "$videoId:$isAudio:$qualityCode"，3 秒內重複呼叫直接忽略
    // Debounce — evita enfileirar duplicado ao spammar o botão
    // "Baixar". Janela de 3s.
    private val recentEnqueue: MutableMap<String, Long> = mutableMapOf()
    // Start time of the last batch per key, used to ignore repeated taps within 5 seconds
    private val lastBatchStart: MutableMap<String, Long> = mutableMapOf()
    /** UUIDs of records whose retry is currently running; guards against double retries. */
    private val inFlightUuids: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet<String>())
    /** Background size loading for the current result. */
    private var sizeJob: Job? = null

    /**
     * This init block must stay below apiUrlFlow: checkClipboard may call analyze, which reads
     * apiUrlFlow.value, and Kotlin runs property initializers and init blocks in source order.
     */
    init {
        // Make sure the yt-dlp binary is available before the first download.
        viewModelScope.launch(Dispatchers.IO) {
            // This is fire-and-forget on IO; nothing in this class waits for it before enqueueing
            // a download.
            YtDlpManager(getApplication()).ensureInstalled()
        }
        // URLs handed over from other screens or share intents.
        viewModelScope.launch {
            // The collector receives this view model so it can write arriving URLs into the state.
            graph.pendingYoutubeUrl.collect(SharedUrlCollector(this@YoutubeViewModel))
        }
        // This runs once at construction; the screen can call it again later, and the guards
        // inside keep it from overriding what is already there.
        checkClipboard()
    }

    /** Prefills and analyzes a YouTube link from the clipboard when nothing else is pending. */
    fun checkClipboard() {
        // A typed or already-set URL wins, so the clipboard never overwrites the user's input.
        if (_state.value.url.isNotBlank()) return
        // A URL handed over from another screen takes priority over whatever is on the clipboard.
        if (graph.pendingYoutubeUrl.value.isNotEmpty()) return
        // Any exception from the clipboard service, like an empty clip or a null text, ends in
        // null, and the method returns quietly.
        val text = runCatching {
            val cm = getApplication<Application>().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.primaryClip?.getItemAt(0)?.coerceToText(getApplication())?.toString()
        }.getOrNull() ?: return
        val url = Regex("https?://\\S*(youtube\\.com|youtu\\.be)\\S*").find(text)?.value ?: return
        _state.update { it.copy(url = url) }
        // analyze validates the URL again, so a clipboard match that fails the stricter
        // validateUrl pattern ends in urlError, not a request.
        analyze()
    }

    fun setUrl(url: String) {
        // Only the validation uses the trimmed text; the stored url keeps exactly what was typed.
        // A blank field shows no error, so clearing the box does not flash a message.
        val trimmedForValidation = url.trim()
        _state.update {
            it.copy(
                url = url,
                urlError = if (trimmedForValidation.isBlank()) null else validateUrl(trimmedForValidation),
            )
        }
    }

    fun setDownloadType(type: DownloadType) {
        _state.update { it.copy(downloadType = type) }
    }

    fun setBitrate(kbps: Int) {
        _state.update { it.copy(bitrateKbps = kbps) }
    }

    fun setSpeed(speed: PlaybackSpeed) {
        _state.update { it.copy(speed = speed) }
    }

    fun setSilenceMode(mode: SilenceMode) {
        _state.update { it.copy(silenceMode = mode) }
    }

    fun analyzePlaylistContaining(playlistId: String) {
        setUrl("https://www.youtube.com/playlist?list=$playlistId")
        analyze()
    }

    /** تحليل الرابط */
    fun analyze() {
        // This snapshot is taken before launch, so the URL, type, speed and silence mode used are
        // those at tap time even if they change while the request runs.
        val s = _state.value
        FileLog.i("YouTube", "زر التحليل — url='${s.url}'")

        // التحقق من صحة الرابط محلياً
        val urlError = validateUrl(s.url)
        // On a rejected URL, phase and result are left as they were; only urlError changes.
        if (urlError != null) {
            FileLog.i("YouTube", "URL رُفض: $urlError")
            _state.update { it.copy(urlError = urlError) }
            return
        }

        // كل التحليل يمر عبر السحاب
        val apiUrl = apiUrlFlow.value.trim()

        // The work runs in viewModelScope, so a request still running when the screen is cleared
        // is cancelled with it.
        viewModelScope.launch {
            // Cancelling the previous size job is required: its callback patches
            // _state.value.result by index, so if it kept running it would write old sizes into
            // the new result's items.
            sizeJob?.cancel()
            // Clearing error hides a previous failure. Resetting loadingSizes stops a
            // stale size spinner from the last result showing during loading.
            _state.update { it.copy(phase = YoutubePhase.LOADING, error = null, loadingSizes = false) }
            FileLog.i("YouTube", "تحليل: ${s.url}")

            try {
                // Any exception thrown here, network or parsing, goes to the catch below and sets
                // the ERROR phase.
                val result = repo.analyze(apiUrl, s.url, s.downloadType, s.speed, s.silenceMode)
                FileLog.i("YouTube", "نجح التحليل — \"${result.title.take(60)}\" (${result.type})")
                // The new result replaces the old one whole; the size loading started next patches
                // it afterwards.
                _state.update { it.copy(phase = YoutubePhase.RESULT, result = result) }

                // جلب الحجم التقريبي للفيديوهات في الخلفية (لا يحجب واجهة المستخدم)
                if (result.items.isNotEmpty()) {
                    // Sizes are fetched only when there are items; a single video with no items
                    // never sets loadingSizes.
                    startSizeLoading(result.items, s.downloadType == DownloadType.AUDIO)
                }

                // تسجيل التحليل في السجل
                runCatching {
                    // This write is wrapped in runCatching so a database failure never turns a
                    // successful analysis into an error.
                    analysisDao.insert(
                        com.garsario.data.db.AnalysisHistoryEntity(
                            ytUrl = s.url,
                            title = result.title,
                            thumbnailUrl = result.thumbnail,
                            isPlaylist = result.type == "playlist",
                            itemCount = result.items.size,
                            analyzedAt = System.currentTimeMillis(),
                        )
                    )
                    // Trimming runs after each insert, so the history table is cut back on every
                    // successful analysis.
                    analysisDao.trimToRecent()
                }
            } catch (e: Exception) {
                FileLog.e("YouTube", "فشل تحليل: ${s.url}", e)
                // When the exception carries no message, a fixed fallback text is shown instead.
                _state.update { it.copy(phase = YoutubePhase.ERROR, error = e.message ?: "خطأ في الشبكة") }
            }
        }
    }

    /** جلب الحجم التقريبي لكل فيديو — يحدّث القائمة تدريجياً */
    private fun startSizeLoading(items: List<PlaylistItem>, isAudio: Boolean) {
        // The flag is set before the job starts, so the UI shows the size spinner right away.
        _state.update { it.copy(loadingSizes = true) }
        sizeJob?.cancel()
        // The repository reports sizes one index at a time through this callback, and each report
        // updates the state at once rather than at the end.
        sizeJob = viewModelScope.launch {
            repo.fetchPlaylistItemSizes(items, isAudio) { index, sizeBytes ->
                val currentResult = _state.value.result ?: return@fetchPlaylistItemSizes
                val updatedItems = currentResult.items.toMutableList()
                // The bounds check stops an index from a longer list from overflowing a shorter
                // current result.
                if (index < updatedItems.size) {
                    updatedItems[index] = updatedItems[index].copy(fileSizeBytes = sizeBytes)
                    _state.update { it.copy(result = currentResult.copy(items = updatedItems)) }
                }
            }
            // This is reached only when the fetch returns; on cancellation the flag stays true,
            // which is why analyze resets loadingSizes itself.
            _state.update { it.copy(loadingSizes = false) }
        }
    }

    /** تحديد/إلغاء آيتم */
    fun toggleItem(videoId: String) {
        // The set is read outside update and then replaced: toggling "a" on {"a","b"} gives {"b"},
        // and on {"b"} gives {"b","a"}.
        val current = _state.value.selectedItems
        _state.update {
            it.copy(selectedItems = if (current.contains(videoId)) current - videoId else current + videoId)
        }
    }

    /** تحديد الكل */
    fun selectAll() {
        // With no result this does nothing; otherwise every item's videoId is selected, replacing
        // any earlier selection.
        val items = _state.value.result?.items ?: return
        _state.update { it.copy(selectedItems = items.map { item -> item.videoId }.toSet()) }
    }

    /** إلغاء الكل */
    fun deselectAll() {
        _state.update { it.copy(selectedItems = emptySet()) }
    }

    // 對單一影片抓指定畫質
    suspend fun fetchItemQuality(
        videoId: String,
        isAudio: Boolean,
        qualityCode: String
    ): com.garsario.core.model.YoutubeQuality? = withContext(Dispatchers.IO) {
        // The bare videoId is passed as the input, and the saved API base is trimmed just as in
        // analyze. A null result means no matching quality was found.
        repo.analyzeForDownload(
            apiBase           = apiUrlFlow.value.trim(),
            input             = videoId,
            isAudio           = isAudio,
            requestedQuality  = qualityCode
        )
    }

    /**
     * 取得所有格式文件大小：
     *  ① Piped API（主路）→ 沒有數據 / _dur=0 才呼叫 InnerTube
     *  ② InnerTube 全格式大小（Piped 沒數據時取代之，Piped 缺 _dur 時補 _dur）
     * audio32/audio64 由 audio 大小推算（÷4 / ÷2），沒有 audio 時用時長按 bitrate 公式推算
     */
    suspend fun fetchVideoSizes(videoId: String, durationSec: Long = 0L): Map<String, Long> =
        withContext(Dispatchers.IO) {
            // ── ① Piped（主路）──────────────────────────────────────────────
            val piped = repo.fetchAllSizesFromPiped(videoId)
            // "_dur" holds the duration, not a size, so it is excluded: {"_dur":300,"720p":0}
            // counts as no data, while {"720p":5000000} counts as data.
            val pipedHasData = piped.entries.any { (k, v) -> k != "_dur" && v > 0L }
            // This is true only when Piped gave sizes but no usable duration, for example
            // {"720p":5000000} with "_dur" missing or 0.
            val pipedDurFail = pipedHasData && (piped["_dur"] ?: 0L) == 0L

            // ── ② InnerTube（主路2：條件觸發）──────────────────────────────
            //   情況①（piped 完全失敗）：用 InnerTube 補齊所有格式
            //   情況②（piped 成功但 _dur=0）：用 InnerTube 補 _dur
            val innerTube = when {
                // InnerTube is called only in these two cases; when Piped has both sizes and a
                // duration, no second request is made.
                !pipedHasData -> repo.fetchAllFileSizesFromInnerTube(videoId)
                pipedDurFail  -> repo.fetchAllFileSizesFromInnerTube(videoId)
                else          -> emptyMap()
            }

            // 情況③ 徹底失敗：piped=沒數據 且 innerTube=全0
            val totalFail = !pipedHasData &&
                    innerTube.entries.none { (k, v) -> k != "_dur" && v > 0L } &&
                    (innerTube["_dur"] ?: 0L) <= 0L

            // The cases are checked in order: a total failure gives an empty map, no Piped data
            // gives the InnerTube map as is, and a missing duration gives Piped plus InnerTube's
            // duration.
            val combined: Map<String, Long> = when {
                totalFail -> emptyMap()
                !pipedHasData -> innerTube
                // The filter applies only to the one-entry "_dur" map, so InnerTube's duration is
                // added only when positive; otherwise Piped's own "_dur" entry, if any, stays as
                // it was.
                pipedDurFail -> piped + mapOf("_dur" to (innerTube["_dur"] ?: 0L)).filter { it.value > 0L }
                else -> piped
            }

            // srcAudio is 0 when the merged map has no "audio" entry, and in that case the
            // estimates below fall back to the duration.
            val srcAudio = combined["audio"] ?: 0L

            // 時長：參數有值 → 用；否則合併結果的 _dur；再否則 InnerTube 的 _dur
            val effectiveDur = when {
                // The caller's duration wins, then the merged map's, then InnerTube's; if all are
                // 0 the duration-based estimates below become 0.
                durationSec > 0L              -> durationSec
                (combined["_dur"] ?: 0L) > 0L -> combined["_dur"]!!
                else -> innerTube["_dur"] ?: 0L
            }

            // audio slider 專用（32kbps / 64kbps）：由音訊大小÷4 / ÷2 推算，fallback 用 bitrate 公式
            val audio32 = when {
                // From an audio size of 4,000,000 bytes this gives 1,000,000. Without one, a 300 s
                // video gives 32,000 × 300 / 8 = 1,200,000 bytes, which is bits per second times
                // seconds over eight bits per byte.
                srcAudio > 0L  -> srcAudio / 4L
                effectiveDur > 0L -> 32_000L * effectiveDur / 8L
                else -> 0L
            }
            val audio64 = when {
                // The same rules give 2,000,000 from 4,000,000 audio bytes, or 64,000 × 300 / 8 =
                // 2,400,000 bytes for 300 s.
                srcAudio > 0L  -> srcAudio / 2L
                effectiveDur > 0L -> 64_000L * effectiveDur / 8L
                else -> 0L
            }

            // audio32 and audio64 are always present in the returned map, even after a total
            // failure, with 0 meaning unknown.
            val result = combined.toMutableMap()
            result["audio32"] = audio32
            result["audio64"] = audio64
            result
        }

    /**
     * Writes a watch-history entry stamped with the current time.
     */
    fun logWatchHistory(videoId: String, title: String) {
        // A blank id is ignored, so no entry is ever saved without a video id.
        if (videoId.isBlank()) return
        viewModelScope.launch {
            val entry = WatchHistoryEntry(
                videoId   = videoId,
                title     = title,
                viewedAtMs = System.currentTimeMillis(),
            )
            // The settings store saves the entry; this method adds nothing beyond the timestamp.
            graph.settings.addWatchHistoryEntry(entry)
        }
    }

    /**
     * Starts a download of the analyzed single video, unless it is already recent, queued or found
     * in history or on disk.
     */
    fun downloadWithQuality(isAudio: Boolean, qualityCode: String) {
        // This does nothing without a result.
        val r = _state.value.result ?: return
        // 單影片：items 為空
        if (r.items.isNotEmpty()) return
        // With no loaded qualities there is no URL to take the video id from, so the call returns.
        val qual = r.qualities.firstOrNull() ?: return
        val vidMatch = Regex("[?&]v=([a-zA-Z0-9_-]{11})").find(qual.youtubeUrl) ?: return
        val videoId = vidMatch.groupValues.getOrNull(1) ?: return

        // ── 3 秒內同鍵防重 ──────────────────────────────────────────────────
        val enqueueKey = "$videoId:$isAudio:$qualityCode"
        val now = System.currentTimeMillis()
        // A tap at t and another at t+2000 ms with the same key "abcdefghijk:true:audio128" lets
        // only the first one through, while one at t+3500 passes. Entries are overwritten, never
        // removed.
        if (now - (recentEnqueue[enqueueKey] ?: 0L) < 3_000L) return
        recentEnqueue[enqueueKey] = now

        viewModelScope.launch {
            // ── 重複 ID 檢測：查歷史記錄，找到則彈警告 Dialog ────────────────
            val existing = findDuplicate(videoId, r.title, subFolder = null)
            if (existing != null) {
                // The alert keeps the chosen type and quality so that confirmDuplicateDownload can
                // repeat the request unchanged.
                _state.update { it.copy(
                    duplicateAlert = DuplicateAlert(videoId, r.title, isAudio, qualityCode, existing)
                ) }
                return@launch
            }
            // Reached only when no duplicate was found anywhere.
            enqueueWithQualityDirect(isAudio, qualityCode, videoId)
        }
    }



    /**
     * Enqueue a single download, reusing the quality object already loaded in the state
     * when one matches the quality code, and fetching it otherwise.
     */
    suspend fun enqueueWithQualityDirect(isAudio: Boolean, qualityCode: String, videoId: String) {
        // Reads the state when called, not when the user tapped, so a newer result or changed
        // settings apply.
        val s = _state.value
        val r = s.result ?: return
        // Without at least one loaded quality nothing is enqueued.
        if (r.qualities.firstOrNull() == null) return
        // Find quality object in loaded state, or fetch it.
        val q = r.qualities
            .find { it.qualityCode == qualityCode }
            ?: fetchItemQuality(videoId, isAudio, qualityCode)
        // Without a quality the work still runs and fails, so its record can be retried.
        val watchUrl = q?.youtubeUrl ?: "https://www.youtube.com/watch?v=$videoId"
        // A new notification id is taken for each download, and it is stored in the record so the
        // record and its notification match.
        val notifId = com.garsario.work.Notifications.freshDownloadNotifId()
        // The returned id becomes the record uuid below. pauseDownload, the group actions and
        // buildDownloadGroups find a work's record by comparing WorkInfo.id with this uuid.
        val dbId = repo.enqueueDownload(
            quality = q, title = r.title, subFolder = null,
            isAudio = isAudio, bitrateKbps = s.bitrateKbps,
            speed = s.speed.value, silenceMode = s.silenceMode.name,
            notificationId = notifId,
            maxDownloadSpeedKbps = downloadSpeedKbps.value,
        )
        // subFolder "" puts this download in the unnamed group, which buildDownloadGroups sorts
        // last.
        graph.settings.saveDownloadRecord(com.garsario.core.model.DownloadRecord(
            uuid = dbId.toString(), title = r.title, ytUrl = watchUrl,
            qualityCode = q?.qualityCode ?: qualityCode, isAudio = isAudio,
            bitrateKbps = s.bitrateKbps, speedFactor = s.speed.value,
            silenceMode = s.silenceMode.name, subFolder = "",
            notifId = notifId, status = "active",
        ))
    }

    // ── Individual per-item download ──────────────────────────────────────────
    /**
     * Enqueue a single playlist item for download, fetching its quality for the given code.
     */
    suspend fun enqueuePlaylistItem(
        item: PlaylistItem, isAudio: Boolean, qualityCode: String, subFolder: String?,
        playlistIndex: Int = 0,
    ) {
        // Reads the current state for bitrate, speed and silence mode. Each item costs one quality
        // request before it is enqueued.
        val s = _state.value
        val q = fetchItemQuality(item.videoId, isAudio, qualityCode)
        val notifId = com.garsario.work.Notifications.freshDownloadNotifId()
        // Only items with a playlist position get a time anchor; position 0 means no order and
        // anchor 0.
        val anchor  = if (playlistIndex > 0) System.currentTimeMillis() else 0L
        // A null quality is still enqueued; the record then falls back to the plain watch URL and
        // the requested code.
        val dbId = repo.enqueueDownload(
            quality = q, title = item.title, subFolder = subFolder,
            isAudio = isAudio, bitrateKbps = s.bitrateKbps,
            speed = s.speed.value, silenceMode = s.silenceMode.name,
            notificationId = notifId,
            maxDownloadSpeedKbps = downloadSpeedKbps.value,
            playlistIndex = playlistIndex, batchAnchorMs = anchor,
        )
        // The record uuid is the work id, as in enqueueWithQualityDirect, with the item title kept
        // as originalTitle.
        graph.settings.saveDownloadRecord(com.garsario.core.model.DownloadRecord(
            uuid = dbId.toString(), title = item.title, ytUrl = q?.youtubeUrl ?: "https://www.youtube.com/watch?v=${item.videoId}",
            qualityCode = q?.qualityCode ?: qualityCode, isAudio = isAudio,
            bitrateKbps = s.bitrateKbps, speedFactor = s.speed.value,
            silenceMode = s.silenceMode.name, subFolder = subFolder ?: "",
            notifId = notifId, status = "active",
            playlistIndex = playlistIndex, originalTitle = item.title,
            batchAnchorMs = anchor,
        ))
    }

    // ── Bulk batch enqueue ────────────────────────────────────────
    /**
     * Enqueues an entire list of items WITHOUT per-item quality fetches.
     *
     * - All pending records are saved in one write.
     * - Items already pending/active in the download records, or already on disk in the
     *   target folder, are skipped.
     */
    suspend fun enqueueBatch(items: List<PlaylistItem>, isAudio: Boolean, qualityCode: String, subFolder: String?) {
        // Reads the state once, so every record in the batch shares the same bitrate, speed and
        // silence mode.
        val s = _state.value
        // An empty list returns before any store read.
        if (items.isEmpty()) return

        // A single snapshot of the records is taken; records added after this read are not seen by
        // the dedup below.
        val records  = graph.settings.downloadRecords.first()
        val queuedIds = records
            .filter { it.status in setOf("pending", "active") }
            .mapNotNull { rec ->
                Regex("[?&]v=([a-zA-Z0-9_-]{11})").find(rec.ytUrl)?.groupValues?.getOrNull(1)
            }.toSet()

        // Real disk name set — done on IO, never blocks Main.
        val onDiskIds: Set<String> = if (subFolder == null) emptySet() else
            withContext(kotlinx.coroutines.Dispatchers.IO) { onDiskIds(subFolder) }

        // Items already pending or active, or found among the names on disk, are dropped; for
        // example [a,b,c] with b queued leaves [a,c].
        val freshItems = items.filter { it.videoId !in queuedIds && it.videoId !in onDiskIds }
        // When every item was filtered out, nothing is written, not even the folder URL.
        if (freshItems.isEmpty()) return

        // Fast single-pass videoId → playlist-position map.
        val allItems = _state.value.result?.items ?: emptyList()
        // Positions are 1-based in the current result: for items [a,b,c], a→1 and c→3. An item
        // missing from the current result gets 0.
        val indexMap  = allItems.mapIndexed { i, it -> it.videoId to i + 1 }.toMap()
        // One anchor is shared by the whole batch.
        val anchor   = System.currentTimeMillis()
        // Only pending records are built: notifId is 0 and no repo.enqueueDownload call is made in
        // this method.
        val newRecords = freshItems.map { item ->
            DownloadRecord(
                uuid = UUID.randomUUID().toString(),
                title = item.title,
                ytUrl = "https://www.youtube.com/watch?v=${item.videoId}",
                qualityCode = qualityCode,
                isAudio = isAudio,
                bitrateKbps = s.bitrateKbps,
                speedFactor = s.speed.value,
                silenceMode = s.silenceMode.name,
                subFolder = subFolder ?: "",
                notifId = 0,
                status = "pending",
                playlistIndex = indexMap[item.videoId] ?: 0,
                originalTitle = item.title,
                batchAnchorMs = anchor,
            )
        }
        // All new records are saved in one call, not one write per item.
        graph.settings.saveDownloadRecords(newRecords)
        // Record the source playlist/channel URL for this folder.
        val playlistUrl = _state.value.url.trim()
        if (subFolder != null && playlistUrl.isNotBlank() &&
            (playlistUrl.contains("list=") || playlistUrl.contains("playlist"))
        ) {
            graph.settings.saveFolderPlaylistUrl(subFolder, playlistUrl, true)
        }
    }

    // --- Download ---

    fun downloadSelected(isAudio: Boolean, qualityCode: String) {
        // Debounce 5s para o batch inteiro — evita clique duplo.
        val now = System.currentTimeMillis()
        // Each type and quality pair has its own 5 s window, so switching quality starts a new
        // batch at once.
        val batchKey = "sel:$isAudio:$qualityCode"
        if (now - (lastBatchStart[batchKey] ?: 0) < 5_000) return
        lastBatchStart[batchKey] = now

        val state = _state.value
        val result = state.result ?: return
        // A blank title gives null, meaning no sub-folder and no disk check in the batch.
        val subFolder = result.title.takeIf { it.isNotBlank() }

        // This calls the private suspend overload with the same name, which is not shown here.
        viewModelScope.launch {
            // Iterates the snapshot taken before launch; selection changes made while the batch
            // runs do not affect it.
            downloadSelected(subFolder, result, isAudio, qualityCode, state)
        }
    }

    /**
     * Same 5 s debounce as downloadSelected, but with its own "all:" keys, so the two never block
     * each other.
     */
    fun downloadAll(isAudio: Boolean, qualityCode: String) {
        val now = System.currentTimeMillis()
        val batchKey = "all:$isAudio:$qualityCode"
        if (now - (lastBatchStart[batchKey] ?: 0) < 5_000) return
        lastBatchStart[batchKey] = now

        val state = _state.value
        val result = state.result ?: return
        // The folder name comes from the result title, as in downloadSelected.
        val subFolder = result.title.takeIf { it.isNotBlank() }

        // BatchDownloader gets the snapshot result and this view model, so it can use the internal
        // state and repository.
        viewModelScope.launch {
            // Unlike downloadSelected, this walks result.items and ignores the selection.
            BatchDownloader(this@YoutubeViewModel, subFolder, result, isAudio, qualityCode).run()
        }
    }

    /**
     * Same 3 s key format as downloadWithQuality, so a single-video tap and an item tap for the
     * same video share one window.
     */
    fun downloadItem(item: PlaylistItem, isAudio: Boolean, qualityCode: String) {
        val key = "${item.videoId}:$isAudio:$qualityCode"
        val now = System.currentTimeMillis()
        if (now - (recentEnqueue[key] ?: 0) < 3000) return
        recentEnqueue[key] = now

        val state = _state.value
        val result = state.result ?: return
        val subFolder = result.title.takeIf { it.isNotBlank() }
        // The position is 1-based: the third item gets 3. It is 0 when the result has no items or
        // the video is not in it.
        val playlistIndex = if (result.items.isNotEmpty()) {
            result.items.indexOfFirst { it.videoId == item.videoId }.let { if (it >= 0) it + 1 else 0 }
        } else 0

        viewModelScope.launch {
            // Verificação de BACKLOG — se este vídeo já está enfileirado
            // (status pending/active), ignora. Não pergunta ao usuário —
            // já está na fila, ninguém precisa ser perguntado de novo.
            val pending = graph.settings.downloadRecords.first()
            // Video ids are taken from the record URLs with the same 11-character pattern used
            // elsewhere; records without it never match.
            val inBacklog = pending.any { rec ->
                rec.status in setOf("pending", "active") &&
                    Regex("""[?&]v=([a-zA-Z0-9_-]{11})""").find(rec.ytUrl)?.groupValues?.getOrNull(1) == item.videoId
            }
            if (inBacklog) return@launch

            // Only checked after the backlog check, so a queued video never raises the dialog.
            val existing = findDuplicate(item.videoId, item.title, subFolder)

            // Duplicado em histórico/banco → mostra alerta confirmação
            if (existing != null) {
                // The alert keeps type and quality but not the playlist position, so a confirmed
                // download does not reuse playlistIndex.
                _state.update {
                    it.copy(
                        duplicateAlert = DuplicateAlert(
                            videoId = item.videoId,
                            title = item.title,
                            pendingIsAudio = isAudio,
                            pendingQualityCode = qualityCode,
                            existingEntry = existing,
                        )
                    )
                }
                return@launch
            }

            // Reached only when the video is neither queued nor a known duplicate.
            enqueuePlaylistItem(item, isAudio, qualityCode, subFolder, playlistIndex)
        }
    }

    /** Checa múltiplos estágios de duplicata sequencialmente.
     *
     * ORDEM IMPORTA: histórico → disco (IO em Dispatchers.IO).
     *
     * @param subFolder opcional — repassado à varredura do disco. */
    private suspend fun findDuplicate(
        videoId: String,
        title: String,
        subFolder: String? = null,
    ): HistoryEntry? {
        // Estágio A — videoId já presente no histórico.
        if (historyStore.containsVideoId(videoId)) {
            // Once containsVideoId is true, this return ends the search even if firstOrNull finds
            // nothing, so the later stages do not run.
            return historyStore.loadAll().firstOrNull { it.videoId == videoId }
        }
        // Estágio B — busca por ytUrl no histórico.
        historyStore.findByYtUrl(videoId)?.let { return it }

        // Estágio C — título parecido no histórico.
        historyStore.findSimilarTitle(title)?.let { return it }

        // Estágio D — varredura do disco, em Dispatchers.IO pra nao travar UI.
        return withContext(Dispatchers.IO) {
            // The disk scan is the last and slowest stage; it runs only when all history checks
            // miss.
            findDuplicateOnIo(subFolder, title, videoId)
        }
    }

    /**
     * Clears the alert in every path after reading it, so the dialog closes even when there is
     * nothing to download.
     */
    fun confirmDuplicateDownload() {
        val alert = _state.value.duplicateAlert ?: return
        // Without a result there is nothing to enqueue, so only the alert is cleared.
        val result = _state.value.result ?: run {
            _state.update { it.copy(duplicateAlert = null) }
            return
        }
        _state.update { it.copy(duplicateAlert = null) }
        viewModelScope.launch {
            // The state is read again inside the coroutine, so the selection is the one current
            // when the coroutine runs.
            val state = _state.value
            // If the alerted video is part of the selection, the whole selection is downloaded;
            // otherwise only that item (or the single video) is.
            if (alert.videoId in state.selectedItems) {
                // Each selected item is enqueued with position 0, so these downloads get no
                // playlist order and no time anchor.
                for (item in result.items.filter { it.videoId in state.selectedItems }) {
                    enqueuePlaylistItem(item, alert.pendingIsAudio, alert.pendingQualityCode,
                        result.title.takeIf { it.isNotBlank() }, 0)
                }
            } else {
                // The confirmer receives the result and alert taken before the coroutine started.
                DuplicateDownloadConfirmer(this@YoutubeViewModel, result, alert).confirm()
            }
        }
    }

    /**
     * Clears the folder check result too, but leaves duplicateFolderChecking as it is.
     */
    fun dismissDuplicateAlert() {
        _state.update {
            it.copy(
                duplicateAlert = null,
                duplicateFolderCheck = null,
            )
        }
    }

    /**
     * Liga o vídeo conflitante ao registro existente do histórico.
     */
    fun linkExistingEntryToThis() {
        // A link needs an existing entry with a file path; otherwise the call does nothing.
        val alert = _state.value.duplicateAlert ?: return
        val existing = alert.existingEntry ?: return
        if (existing.localPath.isBlank()) return
        viewModelScope.launch {
            try {
                // The existing entry keeps its file but is re-pointed at this video.
                linkExistingEntryToThis(alert, existing)
            } catch (e: Exception) {
                // On failure the dialog is closed and the message goes into the general error
                // field.
                _state.update {
                    it.copy(
                        duplicateAlert = null,
                        error = "Falha ao criar vínculo: ${e.message}",
                    )
                }
            }
        }
    }

    /**
     * Clears the message shown after a link is made.
     */
    fun clearLinkMessage() {
        _state.update { it.copy(linkMessage = null) }
    }

    /**
     * A check runs only when the existing entry has a named folder.
     */
    fun checkDuplicateFolderMissing() {
        val entry = _state.value.duplicateAlert?.existingEntry ?: return
        val folderName = entry.subFolder
        if (folderName.isNullOrBlank()) return
        // The old check result is cleared before the new one starts, so a stale list is never
        // shown while loading.
        _state.update { it.copy(duplicateFolderChecking = true, duplicateFolderCheck = null) }
        viewModelScope.launch {
            // loadLocalEntries 在 IO 线程，filter 后在主线程调 checkPlaylistMissing
            val entries = withContext(Dispatchers.IO) {
                // Entries are loaded on IO and then filtered by folder name on the calling
                // dispatcher.
                LocalEntriesLoader(this@YoutubeViewModel).load()
            }.filter { it.subFolder == folderName }
            // The empty string is passed as the fourth argument in place of a playlist URL.
            val outcome = checkPlaylistMissing(
                getApplication(), graph, folderName, "", entries
            )
            // Both fields are set in one update, so the UI never sees a finished check still
            // marked as loading.
            _state.update { it.copy(duplicateFolderCheck = outcome, duplicateFolderChecking = false) }
        }
    }

    /**
     * Queues the items that the folder check found missing, into the existing entry's folder and
     * with its audio or video type.
     */
    fun downloadDuplicateFolderMissing() {
        val entry = _state.value.duplicateAlert?.existingEntry ?: return
        val check = _state.value.duplicateFolderCheck ?: return
        val items = check.missingItems
        // Returns early on a missing check or an empty list, so no coroutine
        // starts with nothing to download.
        if (items.isEmpty()) return
        val folderName = entry.subFolder
        val isAudio = entry.isAudio
        // Calls the MissingItem overload, which also closes the folder prompt.
        viewModelScope.launch {
            downloadMissingItems(items, isAudio, folderName)
        }
    }

    /**
     * Pauses a download by marking its record paused and then cancelling its work.
     */
    fun pauseDownload(workId: UUID) {
        viewModelScope.launch {
            // 先把记录标记为 paused，再取消对应的下载任务
            val rec = graph.settings.downloadRecords.first().find { it.uuid == workId.toString() }
            // With no matching record only the cancel happens, and the work is not marked paused
            // anywhere.
            if (rec != null) {
                graph.settings.saveDownloadRecord(rec.copy(status = "paused"))
            }
            repo.cancelDownload(workId)
        }
    }

    /**
     * The record's resume logic lives in resumeDownloadRecord, run here in viewModelScope.
     */
    fun resumeDownload(record: DownloadRecord) {
        viewModelScope.launch {
            resumeDownloadRecord(record)
        }
    }

    /**
     * Removes only the saved record; no work is cancelled.
     */
    fun dismissPaused(record: DownloadRecord) {
        viewModelScope.launch {
            graph.settings.removeDownloadRecord(record.uuid)
        }
    }

    /**
     * Same as dismissPaused: only the saved record is removed.
     */
    fun dismissPending(record: DownloadRecord) {
        viewModelScope.launch {
            graph.settings.removeDownloadRecord(record.uuid)
        }
    }

    /**
     * Returns the WorkManager Operation, so a caller can wait for the cancel to be applied.
     */
    fun cancelDownload(workId: UUID): Operation = repo.cancelDownload(workId)
    /**
     * Pauses every running or enqueued work and every pending record whose folder equals
     * groupName.
     */
    fun pauseGroup(groupName: String) {
        viewModelScope.launch {
            // Records and works are each read once at the start; changes after these reads are not
            // seen.
            val records = graph.settings.downloadRecords.first()
            val recordsMap = records.associateBy { it.uuid }
            val activeWorks = repo.downloadsFlow().first()

            // 1. Pause running/enqueued workers belonging to the group
            val groupWorks = activeWorks.filter { work ->
                val rec = recordsMap[work.id.toString()]
                // A work without a matching record counts as folder "", so pausing the unnamed
                // group also catches works that have no record.
                val recFolder = rec?.subFolder ?: ""
                (work.state == WorkInfo.State.RUNNING || work.state == WorkInfo.State.ENQUEUED) &&
                        recFolder == groupName
            }
            // Each record is marked paused before its work is cancelled; a work without a record
            // is still cancelled.
            groupWorks.forEach { work ->
                val rec = recordsMap[work.id.toString()]
                if (rec != null) {
                    graph.settings.saveDownloadRecord(rec.copy(status = "paused"))
                }
                repo.cancelDownload(work.id)
            }

            // 2. Mark all pending records in the group as "paused"
            records.filter { it.status == "pending" && it.subFolder == groupName }.forEach { rec ->
                graph.settings.saveDownloadRecord(rec.copy(status = "paused"))
            }
        }
    }

    /**
     * Turns the group's paused records back to pending; no work is started in this method.
     */
    fun resumeGroup(groupName: String) {
        viewModelScope.launch {
            val records = graph.settings.downloadRecords.first()
            // Change status of all paused records in group back to "pending"
            records.filter { it.status == "paused" && it.subFolder == groupName }.forEach { rec ->
                graph.settings.saveDownloadRecord(rec.copy(status = "pending"))
            }
        }
    }

    /**
     * Deletes a group by cancelling its works, removing all its records and clearing its completed
     * items.
     */
    fun deleteGroup(groupName: String) {
        viewModelScope.launch {
            val records = graph.settings.downloadRecords.first()
            val recordsMap = records.associateBy { it.uuid }
            // A single snapshot of works is used, so works started after it are not cancelled.
            val activeWorks = repo.downloadsFlow().first()

            // 1. Cancel all running/enqueued workers in group
            val groupWorks = activeWorks.filter { work ->
                val rec = recordsMap[work.id.toString()]
                // As in pauseGroup, works without a record belong to folder "".
                val recFolder = rec?.subFolder ?: ""
                (work.state == WorkInfo.State.RUNNING || work.state == WorkInfo.State.ENQUEUED) &&
                        recFolder == groupName
            }
            groupWorks.forEach { work ->
                repo.cancelDownload(work.id)
            }

            // 2. Clear all download records for this group (both active & completed)
            records.filter { it.subFolder == groupName }.forEach { rec ->
                graph.settings.removeDownloadRecord(rec.uuid)
            }

            // 3. Clear completed items from settings
            graph.settings.clearCompletedItems(groupName)
        }
    }

    // ── Bulk actions ──────────────────────────────────────────────────────────

    /** Cancel every running or queued download and clear all persisted records — nothing is left to finish or resume. */
    fun cancelAllDownloads() {
        // Works are cancelled before the records are removed, and records of every status are
        // cleared, completed ones included.
        viewModelScope.launch {
            repo.downloadsFlow().first()
                .filter { it.state == WorkInfo.State.RUNNING || it.state == WorkInfo.State.ENQUEUED }
                .forEach { repo.cancelDownload(it.id) }
            graph.settings.downloadRecords.first()
                .forEach { graph.settings.removeDownloadRecord(it.uuid) }
        }
    }

    // ── Per-item retry / dismiss ──────────────────────────────────────────────

    fun retryDownload(record: DownloadRecord) {
        // add returns false when the uuid is already in the set, so a second tap during a retry is
        // ignored. finally removes the uuid even if the retry throws or is cancelled.
        if (!inFlightUuids.add(record.uuid)) return
        viewModelScope.launch {
            try {
                repo.retryDownload(record, apiUrlFlow.value.trim(), downloadSpeedKbps.value)
            } finally {
                inFlightUuids.remove(record.uuid)
            }
        }
    }

    /**
     * Removes the failed record only.
     */
    fun dismissFailed(record: DownloadRecord) {
        viewModelScope.launch { graph.settings.removeDownloadRecord(record.uuid) }
    }

    // ── Utilities ─────────────────────────────────────────────────────────────

    fun retry() = _state.update { it.copy(phase = YoutubePhase.INPUT, error = null) }

    /** Sort every file in the group's folder by name and prefix each sequentially: 001_, 002_, … */
    fun renumberGroup(groupName: String) {
        // Files are sorted by their full current names, prefixes included, and numbered from 1.
        // For ["b.mp3", "001_a.mp3"], the second sorts first and stays "001_a.mp3", while "b.mp3"
        // becomes "002_b.mp3".
        viewModelScope.launch(Dispatchers.IO) {
            val dir = groupDir(groupName) ?: return@launch
            val files = dir.listFiles()?.filter { it.isFile }?.sortedBy { it.name } ?: return@launch
            var renamed = 0
            files.forEachIndexed { i, file ->
                val base = file.name.replace(Regex("""^\d{3}_"""), "")
                // Locale.US keeps the digits ASCII whatever the device language is.
                val newName = "%03d_".format(Locale.US, i + 1) + base
                val newFile = File(file.parent, newName)
                // Unchanged names and failed renames are skipped, and history is updated only for
                // files that really moved.
                if (file.name != newName && file.renameTo(newFile)) {
                    renamed++
                    historyStore.updateFilePath(file.absolutePath, newName, newFile.absolutePath)
                }
            }
            FileLog.i("Renumber", "رُقِّمت $renamed ملف في \"$groupName\"")
        }
    }

    /** Remove the NNN_ prefix added by renumberGroup and restore original filenames. */
    fun revertGroupNumbering(groupName: String) {
        // Strips any three-digit "NNN_" prefix, whether renumberGroup added it or not; "007_x.mp3"
        // becomes "x.mp3".
        viewModelScope.launch(Dispatchers.IO) {
            val dir = groupDir(groupName) ?: return@launch
            var reverted = 0
            dir.listFiles()?.filter { it.isFile }?.forEach { file ->
                val newName = file.name.replace(Regex("""^\d{3}_"""), "")
                val newFile = File(file.parent, newName)
                // History is updated only when the rename succeeds.
                if (newName != file.name && file.renameTo(newFile)) {
                    reverted++
                    historyStore.updateFilePath(file.absolutePath, newName, newFile.absolutePath)
                }
            }
            FileLog.i("Renumber", "أُلغي الترقيم من $reverted ملف في \"$groupName\"")
        }
    }

    // Existing download folder of a group, or null if the name is blank or the folder is missing
    private fun groupDir(groupName: String): File? {
        // A blank name never maps to a folder, so the unnamed group cannot be renumbered.
        if (groupName.isBlank()) return null
        // Each character in the set / \ : * ? " < > | becomes "_", and the result is cut to 80
        // characters; "A/B:C" becomes "A_B_C".
        val safe = Regex("[/\\\\:*?\"<>|]").replace(groupName, "_").take(80)
        val dir = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            "GarsaRio/$safe"
        )
        // Returns null when the folder does not exist, so both renaming methods end without
        // touching anything.
        return if (dir.isDirectory) dir else null
    }

    // ── مطابقة مجلد محلي ─────────────────────────────────────────────────────

    /**
     * يمسح مجلد المجموعة ويطابقه مع عناصر يوتيوب.
     */
    fun matchLocalFolder() {
        // Matching needs a playlist result; a single video with no items is ignored.
        val item = _state.value.result ?: return
        if (item.items.isEmpty()) return
        viewModelScope.launch {
            _state.update { it.copy(matchingFolder = true) }
            // The trimmed result title is used as the local folder name to scan.
            val folderName = item.title.trim()
            val localFiles = withContext(Dispatchers.IO) { localFilesFor(folderName) }
            // Matching runs on the calling dispatcher after the file list is loaded on IO.
            val match = PlaylistMatcher.match(item.items, localFiles)
            _state.update { it.copy(folderMatch = match, matchingFolder = false) }
        }
    }

    // ── تحميل المفقود فقط ─────────────────────────────────────────────────────

    /**
     * يُحمّل فقط الفيديوهات المفقودة
     */
    fun downloadMissing(isAudio: Boolean, qualityCode: String) {
        // Needs an earlier matchLocalFolder result; without one the call does nothing.
        val match = _state.value.folderMatch ?: return
        val missing = match.missingItems
        val album   = _state.value.result ?: return
        val subFolder = album.title.takeIf { it.isNotBlank() }

        val batchKey = "missing:$isAudio:$qualityCode"
        val now = System.currentTimeMillis()
        // Its own 5 s window with "missing:" keys, separate from the selected and all batches.
        if (now - (lastBatchStart[batchKey] ?: 0L) < 5_000L) return
        lastBatchStart[batchKey] = now

        viewModelScope.launch {
            // Calls the PlaylistItem overload, which skips completed ids and then goes through
            // enqueueBatch's dedup.
            downloadMissingItems(subFolder, missing, isAudio, qualityCode)
        }
    }

    // ── تسمية الملفات برقم ────────────────────────────────────────────────────

    /**
     * يُطبّق رقم التسلسل على الملفات المطابقة.
     */
    fun applyNumbering() {
        // Only matched items that have a local file can be numbered.
        val match = _state.value.folderMatch ?: return
        val numberable = match.matches
            .filter { it.matchType != PlaylistMatcher.MatchType.MISSING && it.local != null }
        // Nothing to number means no progress flag and no message.
        if (numberable.isEmpty()) return

        viewModelScope.launch {
            _state.update { it.copy(numberingInProgress = true) }

            // The renamer keeps its counters, filled in on the IO thread.
            val renamer = NumberingRenamer(this@YoutubeViewModel, numberable)
            // The renamer's counters are written on IO and read only after withContext returns, so
            // they are complete when read.
            withContext(Dispatchers.IO) {
                renamer.run()
            }
            val renamed = renamer.renamed; val skipped = renamer.skipped; val failed = renamer.failed
            // For 3 renamed and 1 skipped this joins the two parts with " · "; when all counters
            // are 0 the message is empty.
            val msg = buildString {
                if (renamed > 0) append("تمت تسمية ${renamed} ملف")
                if (skipped > 0) { if (isNotEmpty()) append(" · "); append("${skipped} مُخطى") }
                if (failed  > 0) { if (isNotEmpty()) append(" · "); append("${failed} فشل") }
            }
            // After the message is set, the folder is matched again so the list shows the new
            // names.
            _state.update { it.copy(numberingInProgress = false, numberingResult = msg) }
            // أعد حساب المطابقة بعد التسمية
            matchLocalFolder()
        }
    }

    // ── المفضلة ───────────────────────────────────────────────────────────────

    fun toggleYtFavorite(item: PlaylistItem) {
        // One database check decides between delete and insert; the favorites observer started in
        // init then updates the markers.
        viewModelScope.launch {
            // Video favorites are keyed by the item's videoId and always saved with isPlaylist
            // false.
            val id = item.videoId
            if (favDao.isYtFavorite(id) > 0) favDao.deleteYtFavorite(id)
            else favDao.insertYtFavorite(
                com.garsario.data.db.YoutubeFavoriteEntity(
                    videoId      = item.videoId,
                    title        = item.title,
                    ytUrl        = "https://www.youtube.com/watch?v=${item.videoId}",
                    thumbnailUrl = item.thumbnailUrl,
                    isPlaylist   = false,
                    savedAt      = System.currentTimeMillis()
                )
            )
        }
    }

    fun toggleYtPlaylistFavorite(result: YoutubeAnalyzeResponse) {
        val url = _state.value.url
        // Prefers the playlist id: for "...watch?v=abc&list=PL1&x=2" this yields "PL1". If the URL
        // has no "list=", substringAfter returns an empty string, so this value is blank when
        // the URL has no list parameter or "list=" is followed by nothing.
        val listId = url.substringAfter("list=", "").substringBefore("&").trim()
        // Falls back to the video id, then the "v=" parameter, only when the list id is blank.
        val id = listId.ifBlank { extractYoutubeVideoId(url) ?: url.substringAfter("v=").substringBefore("&").trim() }
        // With no list id and no video id there is no key, so nothing is saved.
        if (id.isBlank()) return
        // Same toggle as toggleYtFavorite, but keyed by the id above and saving the analyzed URL
        // as typed.
        viewModelScope.launch {
            if (favDao.isYtFavorite(id) > 0) favDao.deleteYtFavorite(id)
            else favDao.insertYtFavorite(
                com.garsario.data.db.YoutubeFavoriteEntity(
                    videoId      = id,
                    title        = result.title,
                    ytUrl        = url,
                    thumbnailUrl = result.thumbnail,
                    isPlaylist   = result.type == "playlist",
                    savedAt      = System.currentTimeMillis()
                )
            )
        }
    }

    // ── Validation ────────────────────────────────────────────────────────────

    private fun validateUrl(url: String): String? {
        // The text is trimmed here, so callers may pass the raw field value.
        val t = url.trim()
        if (t.isBlank()) return "الرجاء إدخال رابط"
        val ok = Regex("""https?://(www\.|m\.)?(youtube\.com/(watch\?|playlist\?|c/|@|channel/|shorts/)|youtu\.be/).+""")
            .containsMatchIn(t)
        return if (!ok) "رابط YouTube غير صحيح" else null
    }

    /**
     * Builds pending records with fixed quality codes per type rather than the user's current
     * choices; the unnamed values follow the DownloadRecord parameter order.
     */
    private suspend fun downloadMissingItems(
        missing: List<MissingItem>,
        isAudio: Boolean,
        folderName: String,
    ) {
        // Each missing item keeps the playlist position that the folder check found.
        val pendingRecords = missing.map { mi ->
            DownloadRecord(
                uuid = UUID.randomUUID().toString(),
                title = mi.item.title,
                ytUrl = "https://www.youtube.com/watch?v=${mi.item.videoId}",
                qualityCode = if (isAudio) "audio128" else "720p",
                isAudio = isAudio,
                128,
                1.0f,
                "disabled",
                subFolder = folderName,
                0,
                status = "pending",
                playlistIndex = mi.playlistIndex,
                originalTitle = mi.item.title,
            )
        }
        // All records are saved in one write, with no backlog or disk dedup, unlike enqueueBatch.
        graph.settings.saveDownloadRecords(pendingRecords)
        // Close the duplicate-folder prompt once the missing items are queued.
        _state.update {
            it.copy(
                duplicateFolderCheck = null,
                duplicateFolderChecking = false,
            )
        }
    }

    /**
     * Filters out ids already marked completed for the folder, then relies on enqueueBatch for
     * queue and disk checks.
     */
    private suspend fun downloadMissingItems(
        subFolder: String?,
        missing: List<PlaylistItem>,
        isAudio: Boolean,
        qualityCode: String,
    ) {
        // A null folder has no completed set, so nothing is filtered at this step.
        val completedIds = if (subFolder != null) graph.settings.completedItemsFor(subFolder) else emptySet()
        enqueueBatch(missing.filter { it.videoId !in completedIds }, isAudio, qualityCode = qualityCode, subFolder = subFolder)
    }

    /**
     * Builds one group per folder name found in any source, and each group lists its items by
     * state.
     */
    private fun buildDownloadGroups(
        workInfos: List<WorkInfo>,
        records: List<DownloadRecord>,
        completedByFolder: Map<String, List<CompletedItem>>,
    ): List<DownloadGroup> {
        // Works are joined to records by matching WorkInfo.id to the record uuid.
        val recordsByUuid = records.associateBy { it.uuid }

        // Union of all keys from every data source
        val allFolders = mutableSetOf<String>()
        // Every work adds its folder whatever its state, and works without a record add "".
        workInfos.forEach { wi -> allFolders.add(recordsByUuid[wi.id.toString()]?.subFolder ?: "") }
        // Only paused, failed and pending records add folders; a folder whose only records are
        // active appears only through its works.
        records.filter { it.status in setOf("paused", "failed", "pending") }
            .forEach { allFolders.add(it.subFolder) }
        allFolders.addAll(completedByFolder.keys)

        // Each list is sorted on its own key: active works by their progress title, completed
        // items by file name, and records by title.
        return allFolders.map { folder ->
            val activeWork = workInfos
                .filter { wi ->
                    (wi.state == WorkInfo.State.RUNNING || wi.state == WorkInfo.State.ENQUEUED) &&
                        (recordsByUuid[wi.id.toString()]?.subFolder ?: "") == folder
                }
                .sortedBy { it.progress.getString("title") ?: "" }
            val completed = (completedByFolder[folder] ?: emptyList()).sortedBy { it.fileName }
            val paused = records.filter { it.status == "paused" && it.subFolder == folder }.sortedBy { it.title }
            val failed = records.filter { it.status == "failed" && it.subFolder == folder }.sortedBy { it.title }
            val pending = records.filter { it.status == "pending" && it.subFolder == folder }.sortedBy { it.title }

            // Active, completed, paused, failed and pending are passed in that order.
            DownloadGroup(folder, activeWork, completed, paused, failed, pending)
        }.filter {
            // Folders with nothing to show, such as one added only by a finished work, are
            // dropped. Sorting puts named groups first by name and the unnamed group last: ["",
            // "B", "A"] gives A, B, "".
            it.activeItems.isNotEmpty() || it.completedItems.isNotEmpty() ||
                it.pausedItems.isNotEmpty() || it.failedItems.isNotEmpty() || it.pendingItems.isNotEmpty()
        }.sortedWith(compareBy({ it.name.isEmpty() }, { it.name }))
    }
}
