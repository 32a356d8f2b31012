/*
 * Serves the YouTube screen: it looks up download qualities and per-format file sizes through the
 * repository, records watch history, and starts single-video downloads. The API base comes from
 * settings through `apiUrlFlow`, and screen data lives in `_state`. Downloads pass two gates
 * before `enqueueWithQualityDirect` runs. The first is a 3-second per-key debounce held in
 * `recentEnqueue`. The second is a history lookup, which can instead raise a duplicate alert.
 */
package com.garsario.ui.youtube

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garsario.AppGraph
import com.garsario.core.model.WatchHistoryEntry
import com.garsario.data.repo.YoutubeRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class YoutubeViewModel(
    application: Application,
    val graph: AppGraph,
    private val repo: YoutubeRepository,
) : AndroidViewModel(application) {

    private val _state = MutableStateFlow(YoutubeUiState())

    /**
     * Started eagerly, so `.value` is already being kept current from settings when the suspend
     * functions read it. Until settings emit, it holds the fallback.
     */
    private val apiUrlFlow: StateFlow<String> = graph.settings.youtubeApiUrl
        .stateIn(viewModelScope, SharingStarted.Eagerly, "http://192.168.0.203:8000")

    // ── 重複下載防護：追蹤近期入隊的 itemKey（同一視頻的去重鍵）──────────────
    // itemKey = "$videoId:$isAudio:$qualityCode"，3 秒內重複呼叫直接忽略
    private val recentEnqueue = mutableMapOf<String, Long>()
    // 對單一影片抓指定畫質
    suspend fun fetchItemQuality(
        videoId: String,
        isAudio: Boolean,
        qualityCode: String
    ): com.garsario.core.model.YoutubeQuality? = withContext(Dispatchers.IO) {
        // Runs on IO with the trimmed current API base. The video ID is passed as the input, and a
        // null result passes straight through.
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
            // Only real format sizes count here. A map holding just `_dur` counts as no data.
            val pipedHasData = piped.entries.any { (k, v) -> k != "_dur" && v > 0L }
            // True only when Piped returned sizes but no usable duration.
            val pipedDurFail = pipedHasData && (piped["_dur"] ?: 0L) == 0L

            // ── ② InnerTube（主路2：條件觸發）──────────────────────────────
            //   情況①（piped 完全失敗）：用 InnerTube 補齊所有格式
            //   情況②（piped 成功但 _dur=0）：用 InnerTube 補 _dur
            val innerTube = when {
                // Both trigger cases make the same InnerTube call. The case decides only how the
                // result is merged below.
                !pipedHasData -> repo.fetchAllFileSizesFromInnerTube(videoId)
                pipedDurFail  -> repo.fetchAllFileSizesFromInnerTube(videoId)
                else          -> emptyMap()
            }

            // 情況③ 徹底失敗：piped=沒數據 且 innerTube=全0
            val totalFail = !pipedHasData &&
                    innerTube.entries.none { (k, v) -> k != "_dur" && v > 0L } &&
                    (innerTube["_dur"] ?: 0L) <= 0L

            // Example: Piped gives `{"720p": 50M, "_dur": 0}` and InnerTube gives `_dur=212`, so
            // the merge yields `720p=50M, _dur=212`.
            val combined: Map<String, Long> = when {
                totalFail -> emptyMap()
                !pipedHasData -> innerTube
                // If InnerTube's `_dur` is also 0, the filter drops it, so Piped's own `_dur`
                // entry survives unchanged.
                pipedDurFail -> piped + mapOf("_dur" to (innerTube["_dur"] ?: 0L)).filter { it.value > 0L }
                else -> piped
            }

            val srcAudio = combined["audio"] ?: 0L

            // 時長：參數有值 → 用；否則合併結果的 _dur；再否則 InnerTube 的 _dur
            val effectiveDur = when {
                // A caller-supplied positive duration overrides anything fetched.
                durationSec > 0L              -> durationSec
                (combined["_dur"] ?: 0L) > 0L -> combined["_dur"]!!
                else -> innerTube["_dur"] ?: 0L
            }

            // audio slider 專用（32kbps / 64kbps）：由音訊大小÷4 / ÷2 推算，fallback 用 bitrate 公式
            val audio32 = when {
                // Example: audio of 4,000,000 bytes gives 1,000,000 for the 32 kbps estimate.
                srcAudio > 0L  -> srcAudio / 4L
                // Bitrate formula in bytes. Example: 200 s gives 32,000 × 200 / 8 = 800,000.
                effectiveDur > 0L -> 32_000L * effectiveDur / 8L
                else -> 0L
            }
            val audio64 = when {
                // Example: audio of 4,000,000 bytes gives 2,000,000 for the 64 kbps estimate.
                srcAudio > 0L  -> srcAudio / 2L
                // Example: 200 s gives 64,000 × 200 / 8 = 1,600,000.
                effectiveDur > 0L -> 64_000L * effectiveDur / 8L
                else -> 0L
            }

            // The result always carries `audio32` and `audio64`, even on total failure. There they
            // are 0 unless `durationSec` was given.
            val result = combined.toMutableMap()
            result["audio32"] = audio32
            result["audio64"] = audio64
            result
        }

    fun logWatchHistory(videoId: String, title: String) {
        // Blank IDs are dropped silently, so no history entry is written.
        if (videoId.isBlank()) return
        viewModelScope.launch {
            val entry = WatchHistoryEntry(
                videoId   = videoId,
                title     = title,
                watchedAt = System.currentTimeMillis(),
            )
            // The timestamp is taken when the entry is built, just before this call.
            graph.settings.addWatchHistoryEntry(entry)
        }
    }

    fun downloadWithQuality(isAudio: Boolean, qualityCode: String) {
        // Playlist results, which have non-empty items, are ignored. So are results with no
        // qualities or no parsable ID.
        val r = _state.value.result ?: return
        // 單影片：items 為空
        if (r.items.isNotEmpty()) return
        val qual = r.qualities.firstOrNull() ?: return
        // Pulls the 11-character ID from the `v=` query parameter of the first quality's URL.
        val vidMatch = Regex("[?&]v=([a-zA-Z0-9_-]{11})").find(qual.youtubeUrl) ?: return
        val videoId = vidMatch.groupValues.getOrNull(1) ?: return

        // ── 3 秒內同鍵防重 ──────────────────────────────────────────────────
        val enqueueKey = "$videoId:$isAudio:$qualityCode"
        val now = System.currentTimeMillis()
        // Example: the first call finds no entry, so it compares against 0 and passes. A repeat
        // call 1,200 ms later is under 3,000 ms and returns.
        if (now - (recentEnqueue[enqueueKey] ?: 0L) < 3_000L) return
        // The time is stored before launching, so rapid repeats are rejected even while the lookup
        // below is still suspended.
        recentEnqueue[enqueueKey] = now

        viewModelScope.launch {
            // ── 重複 ID 檢測：查歷史記錄，找到則彈警告 Dialog ────────────────
            val existing = findDuplicate(videoId, r.title, subFolder = null)
            if (existing != null) {
                // Stops without enqueueing. The alert holds the ID, title, audio flag, quality
                // code and the matching record.
                _state.update { it.copy(
                    duplicateAlert = DuplicateAlert(videoId, r.title, isAudio, qualityCode, existing)
                ) }
                return@launch
            }
            enqueueWithQualityDirect(isAudio, qualityCode, videoId)
        }
    }

}
