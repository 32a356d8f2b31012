package com.garsario.ui.youtube

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garsario.AppGraph
import com.garsario.GarsaRioApp
import com.garsario.core.model.DownloadType
import com.garsario.core.model.PlaybackSpeed
import com.garsario.core.model.SilenceMode
import com.garsario.core.ytdlp.YtDlpManager
import com.garsario.data.db.AnalysisHistoryDao
import com.garsario.data.db.FavoritesDao
import com.garsario.data.history.DownloadHistoryStore
import com.garsario.data.repo.YoutubeRepository
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class YoutubeViewModel(app: Application) : AndroidViewModel(app) {

    private val graph: AppGraph = (app as GarsaRioApp).graph
    private val repo: YoutubeRepository = graph.youtubeRepo
    private val historyStore: DownloadHistoryStore = graph.downloadHistory
    private val favDao: FavoritesDao = graph.favoritesDao
    private val analysisDao: AnalysisHistoryDao = graph.analysisHistoryDao

    private val _state = MutableStateFlow(YoutubeUiState())
    val state: StateFlow<YoutubeUiState> = _state.asStateFlow()

    init {
        // Keep the favorite markers in sync with the database.
        viewModelScope.launch {
            favDao.observeYtFavorites().collect { favorites ->
                _state.update { it.copy(favoriteIds = favorites.map { fav -> fav.videoId }.toSet()) }
            }
        }
    }

    val downloadGroups: StateFlow<List<DownloadGroup>> = combine(
        repo.downloadsFlow(),
        repo.downloadRecordsFlow(),
        graph.settings.allCompletedPlaylistItems,
    ) { downloads, records, completedItems ->
        buildDownloadGroups(downloads, records, completedItems)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000L), emptyList())

    private val apiUrlFlow: StateFlow<String> =
        graph.settings.youtubeApiUrl.stateIn(viewModelScope, SharingStarted.Eagerly, "")

    private val downloadSpeedKbps: StateFlow<Int> =
        graph.settings.downloadSpeedKbps.stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    private val recentEnqueue: MutableMap<String, Long> = mutableMapOf()
    private val lastBatchStart: MutableMap<String, Long> = mutableMapOf()
    private val inFlightUuids: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet<String>())

    init {
        // Make sure the yt-dlp binary is available before the first download.
        viewModelScope.launch(Dispatchers.IO) {
            YtDlpManager(getApplication()).ensureInstalled()
        }
        // URLs handed over from other screens or share intents.
        viewModelScope.launch {
            graph.pendingYoutubeUrl.collect { urls ->
                if (urls.isNotEmpty()) {
                    // Clearing the shared list first means a URL is consumed once, even if this
                    // collector is re-run or the flow re-emits.
                    graph.pendingYoutubeUrl.value = emptyList()
                    // Only the first URL is used; any others in the list are dropped when the list
                    // is cleared.
                    setUrl(urls.first())
                    analyze()
                }
            }
        }
        // Runs after the pending-URL collector is launched, so a hand-over already present makes
        // this call return early.
        checkClipboard()
    }

    /** Prefills and analyzes a YouTube link from the clipboard when nothing else is pending. */
    fun checkClipboard() {
        // A typed or handed-over link always wins over the clipboard, so an existing URL is never
        // overwritten.
        if (_state.value.url.isNotBlank()) return
        // A pending hand-over will be analyzed by the collector in init; reading the clipboard too
        // would start a second, competing analysis.
        if (graph.pendingYoutubeUrl.value.isNotEmpty()) return
        // Clipboard access can throw or return nothing; any failure just means there is no link to
        // prefill.
        val text = runCatching {
            val cm = getApplication<Application>().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.primaryClip?.getItemAt(0)?.coerceToText(getApplication())?.toString()
        }.getOrNull() ?: return
        val url = Regex("https?://\\S*(youtube\\.com|youtu\\.be)\\S*").find(text)?.value ?: return
        _state.update { it.copy(url = url) }
        analyze()
    }

    fun setUrl(url: String) {
        // Validation uses the trimmed text while the state keeps the raw input, so the field shows
        // exactly what was typed.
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
        _state.update { it.copy(playbackSpeed = speed) }
    }

    fun setSilenceMode(mode: SilenceMode) {
        _state.update { it.copy(silenceMode = mode) }
    }

    fun analyzePlaylistContaining(playlistId: String) {
        setUrl("https://www.youtube.com/playlist?list=$playlistId")
        analyze()
    }
}
