/*
 * Builds the statistics screen state. refresh loads all download history and groups it into
 * per-folder and per-playlist totals off the main thread. It then fetches the top library and
 * YouTube search queries, and each result is published through a read-only StateFlow. The selected
 * tab changes only through setTab, and loading stays true for each refresh until both search lists
 * are set.
 */
package com.garsario.ui.stats

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garsario.AppGraph
import com.garsario.GarsaRioApp
import com.garsario.data.db.SearchQueryEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StatsViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Assumes the Application is GarsaRioApp; any other Application makes the cast throw.
     */
    private val graph: AppGraph = (app as GarsaRioApp).graph

    private val _tab = MutableStateFlow(StatsTab.DOWNLOADS)
    val tab: StateFlow<StatsTab> = _tab.asStateFlow()

    private val _topDownloaded = MutableStateFlow<List<GroupStat>>(emptyList())
    val topDownloaded: StateFlow<List<GroupStat>> = _topDownloaded.asStateFlow()

    private val _topPlaylists = MutableStateFlow<List<GroupStat>>(emptyList())
    val topPlaylists: StateFlow<List<GroupStat>> = _topPlaylists.asStateFlow()

    private val _topLibrarySearches = MutableStateFlow<List<SearchQueryEntity>>(emptyList())
    val topLibrarySearches: StateFlow<List<SearchQueryEntity>> = _topLibrarySearches.asStateFlow()

    private val _topYoutubeSearches = MutableStateFlow<List<SearchQueryEntity>>(emptyList())
    val topYoutubeSearches: StateFlow<List<SearchQueryEntity>> = _topYoutubeSearches.asStateFlow()

    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    /**
     * This runs after every flow above has been initialised; placed earlier, refresh would touch
     * null backing fields.
     */
    init { refresh() }

    fun setTab(t: StatsTab) { _tab.value = t }

    fun refresh() {
        viewModelScope.launch {
            // This is set again because refresh can be called again after construction, when
            // loading is already false.
            _loading.value = true
            withContext(Dispatchers.Default) {
                val entries = graph.downloadHistory.loadAll()
                // The key is the playlist URL, falling back to the subfolder, and entries blank in
                // both are dropped. For example, three entries with URL u in Mix give
                // GroupStat(Mix, 3, summed bytes, u), and two with no URL in Rock give
                // GroupStat(Rock, 2, bytes, "").
                val byGroup = entries
                    .groupBy { if (it.playlistUrl.isBlank()) it.subFolder else it.playlistUrl }
                    .filterKeys { it.isNotBlank() }
                    .map { (key, list) ->
                        val name = if (list.first().playlistUrl.isNotBlank()) list.first().subFolder.ifBlank { "قائمة تشغيل" } else key
                        GroupStat(name, list.size, list.sumOf { it.sizeBytes }, list.first().playlistUrl)
                    }
                // The sort is stable, so equal counts keep their first-seen history order; only 15
                // are kept.
                _topDownloaded.value = byGroup.sortedByDescending { it.fileCount }.take(15)

                val playlistGroups = entries.filter { it.playlistUrl.isNotBlank() }.groupBy { it.playlistUrl }
                // Every playlist is kept here, with a fixed label when the first entry has no
                // subfolder.
                _topPlaylists.value = playlistGroups.map { (url, list) ->
                    GroupStat(list.first().subFolder.ifBlank { "قائمة تشغيل" }, list.size, list.sumOf { it.sizeBytes }, url)
                }.sortedByDescending { it.fileCount }
            }
            // This runs after withContext returns, back on viewModelScope's dispatcher.
            _topLibrarySearches.value = graph.searchStats.topLibraryQueries(15)
            _topYoutubeSearches.value = graph.searchStats.topYoutubeQueries(15)
            _loading.value = false
        }
    }
}
