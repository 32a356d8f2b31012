/*
 * Drives the YouTube screen by checking a link locally, analysing it through the repository with
 * the cloud API URL from settings, and publishing the outcome as one YoutubeUiState in a
 * StateFlow. A successful analysis moves the phase from LOADING to RESULT and records a history
 * entry. When the result has items, it also starts a background job that fills in each item's
 * sizeBytes one at a time. The shared sizeJob handle lets a new analysis cancel size updates from
 * the previous one. Selected items are kept as a set of video IDs, and analyze does not reset that
 * set.
 */
package com.garsario.ui.youtube

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garsario.core.FileLog
import com.garsario.core.model.DownloadType
import com.garsario.data.repo.YoutubeRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// ═══════════════════════════════════════════════════────
// نموذج العرض — YouTube Screen
// ═══════════════════════════════════════════════════────

class YoutubeViewModel(application: Application) : AndroidViewModel(application) {


    private val repo: YoutubeRepository

    init {
        // This runs before the settingsPrefs declaration below because init blocks and
        // initializers run in textual order. Being lateinit is what allows this earlier
        // assignment, and apiUrlFlow further down relies on it already being set.
        settingsPrefs = application.getSharedPreferences("settings_prefs", android.content.Context.MODE_PRIVATE)
        // The public host is read from preferences on every call rather than captured once, while
        // the token is always null.
        val hostProvider = object : com.garsario.work.SelfHostHostProvider {
            override fun getPublicHost(): String? =
                settingsPrefs.getString("shell_public_host", null)
            override fun getToken(): String? =
                null
        }
        repo = YoutubeRepository(application, hostProvider)
    }

    private lateinit var settingsPrefs: android.content.SharedPreferences
    private val analysisDao: com.garsario.data.db.AnalysisHistoryDao = (application as com.garsario.GarsaRioApp).graph.analysisHistoryDao

    private var sizeJob: Job? = null

    private val _state = MutableStateFlow(YoutubeUiState())
    val state: StateFlow<YoutubeUiState> = _state

    // عنوان السحاب المحفوظ في التفضيلات
    private val apiUrlFlow: StateFlow<String> = MutableStateFlow(settingsPrefs.getString("shell_api_url", "") ?: "")

    /** تحليل الرابط */
    fun analyze() {
        // This is a snapshot of the inputs, so edits to url, type, speed or silence mode after the
        // tap do not affect this analysis.
        val s = _state.value
        FileLog.i("YouTube", "زر التحليل — url='${s.url}'")

        // التحقق من صحة الرابط محلياً
        val urlError = validateUrl(s.url)
        // A non-null message from validateUrl is shown as urlError and nothing is launched, so the
        // phase stays unchanged.
        if (urlError != null) {
            FileLog.i("YouTube", "URL رُفض: $urlError")
            _state.update { it.copy(urlError = urlError) }
            return
        }

        // كل التحليل يمر عبر السحاب
        val apiUrl = apiUrlFlow.value.trim()

        viewModelScope.launch {
            // Clearing error hides a previous failure. Resetting loadingSizes stops a
            // stale size spinner from the last result showing during loading.
            sizeJob?.cancel()
            _state.update { it.copy(phase = YoutubePhase.LOADING, error = null, loadingSizes = false) }
            FileLog.i("YouTube", "تحليل: ${s.url}")

            try {
                val result = repo.analyze(apiUrl, s.url, s.downloadType, s.speed, s.silenceMode)
                FileLog.i("YouTube", "نجح التحليل — \"${result.title.take(60)}\" (${result.type})")
                _state.update { it.copy(phase = YoutubePhase.RESULT, result = result) }

                // جلب الحجم التقريبي للفيديوهات في الخلفية (لا يحجب واجهة المستخدم)
                if (result.items.isNotEmpty()) {
                    // Audio downloads ask for audio sizes. An empty item list never starts a size
                    // job, so loadingSizes stays false.
                    startSizeLoading(result.items, s.downloadType == DownloadType.AUDIO)
                }

                // تسجيل التحليل في السجل
                runCatching {
                    // Inside runCatching, a failed insert or trim is dropped silently and the
                    // phase stays RESULT. trimToRecent runs after the insert so that the new entry
                    // is counted.
                    analysisDao.insert(
                        com.garsario.data.db.AnalysisHistoryEntity(
                            ytUrl = s.url,
                            title = result.title,
                            thumbnailUrl = result.thumbnail,
                            isPlaylist = result.type == "playlist",
                            itemCount = result.items.size,
                        )
                    )
                    analysisDao.trimToRecent()
                }
            } catch (e: Exception) {
                FileLog.e("YouTube", "فشل تحليل: ${s.url}", e)
                // Any exception from the repository lands here, and a null message falls back to a
                // fixed network-error text.
                _state.update { it.copy(phase = YoutubePhase.ERROR, error = e.message ?: "خطأ في الشبكة") }
            }
        }
    }

    /** جلب الحجم التقريبي لكل فيديو — يحدّث القائمة تدريجياً */
    private fun startSizeLoading(items: List<com.garsario.core.model.PlaylistItem>, isAudio: Boolean) {
        _state.update { it.copy(loadingSizes = true) }
        // Cancelling here also covers the case where no earlier cancel happened, and the old job's
        // callbacks then stop at the isActive check.
        sizeJob?.cancel()
        sizeJob = viewModelScope.launch {
            repo.fetchPlaylistItemSizes(items, isAudio) { index, sizeBytes ->
                if (!isActive) return@fetchPlaylistItemSizes
                // Each callback rebuilds the list from the current result, so sizes set by earlier
                // callbacks are kept. An index past the end, for example 5 with three items, is
                // ignored.
                val currentResult = _state.value.result ?: return@fetchPlaylistItemSizes
                val updatedItems = currentResult.items.toMutableList()
                if (index < updatedItems.size) {
                    updatedItems[index] = updatedItems[index].copy(sizeBytes = sizeBytes)
                    _state.update { it.copy(result = currentResult.copy(items = updatedItems)) }
                }
            }
            // Only a job that finishes without being cancelled clears the spinner, because a
            // cancelled one was replaced by a caller that sets loadingSizes itself.
            if (isActive) _state.update { it.copy(loadingSizes = false) }
        }
    }

    /** تحديد/إلغاء آيتم */
    fun toggleItem(videoId: String) {
        val current = _state.value.selectedItems
        _state.update {
            // Toggling "a" in {a, b} gives {b}, and toggling "c" gives {a, b, c}.
            it.copy(selectedItems = if (current.contains(videoId)) current - videoId else current + videoId)
        }
    }

    /** تحديد الكل */
    fun selectAll() {
        // With no result nothing changes, and duplicate videoIds collapse into one entry in the
        // set.
        val items = _state.value.result?.items ?: return
        _state.update { it.copy(selectedItems = items.map { item -> item.videoId }.toSet()) }
    }

    /** إلغاء الكل */
    fun deselectAll() {
        _state.update { it.copy(selectedItems = emptySet()) }
    }

}
