package com.garsario.ui.library

import android.app.Application
import androidx.compose.runtime.mutableStateMapOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garsario.AppGraph
import com.garsario.GarsaRioApp
import com.garsario.core.model.HistoryEntry
import com.garsario.core.model.ItemType
import com.garsario.core.model.LinkCandidate
import com.garsario.core.model.MatchType
import com.garsario.core.model.YtSearchItem
import com.garsario.data.history.DownloadHistoryStore
import com.garsario.data.history.SmartLinkResolver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import org.json.JSONObject

/**
 * ViewModel for the smart-link pipeline:
 *  1. Scans all history entries that have [HistoryEntry.ytUrl] and [HistoryEntry.videoId] blank
 *     (never linked to YouTube, not ignored).
 *  2. Resolves each entry:
 *     – Groups by [HistoryEntry.subFolder]; performs one playlist search per group
 *       and matches the entries within that group.
 *     – Entries with no subFolder (or in groups too small or searched with no results)
 *       get an individual video search.
 *  3. Returns [SmartLinkState.Review] with a list of [CandidateGroup] objects.
 *  4. On "Apply": calls [DownloadHistoryStore.applyLinkCandidates] and persists
 *     per-folder playlist URLs via the settings store.
 *
 * Screen-off support:
 *   - On init, if a smart-link task is still running in [AppGraph.backgroundTasks]
 *     (notifId = 6007), a watchdog mirrors its progress.
 *   - When a task finishes, [reviewFromSavedProgress] reconstructs groups from
 *     the persisted JSON progress — no need to keep candidates in memory.
 */
class SmartLinkViewModel(app: Application) : AndroidViewModel(app) {

    internal val graph    = (app as GarsaRioApp).graph
    internal val store    = graph.downloadHistory
    internal val resolver = SmartLinkResolver(graph.youtubeRepo)

    internal val _state = MutableStateFlow<SmartLinkState>(SmartLinkState.Idle)
    val state: StateFlow<SmartLinkState> = _state.asStateFlow()

    // ── Category filter ─────────────────────────────────────────────────────
    private val _filter = MutableStateFlow(SmartLinkFilter.ALL)
    val filter: StateFlow<SmartLinkFilter> = _filter.asStateFlow()
    fun setFilter(f: SmartLinkFilter) { _filter.value = f }

    // ── Per-candidate user confirmation ─────────────────────────────────────
    // key: entry.localPath → true = confirmed
    internal val _confirmed = mutableStateMapOf<String, Boolean>()

    fun candidateConfirmed(localPath: String, autoApplied: Boolean): Boolean =
        _confirmed[localPath] ?: autoApplied  // default: confirmed if auto-applied

    fun toggleConfirmed(localPath: String, current: Boolean) {
        val newVal = !current
        _confirmed[localPath] = newVal
        // Persist the choice
        viewModelScope.launch { graph.settings.setSmartLinkConfirmed(localPath, newVal) }
    }

    // ── Per-playlist share status ───────────────────────────────────────────
    internal val _shareState = mutableStateMapOf<String, ShareStatus>() // groupLabel → status

    fun shareStatus(label: String): ShareStatus = _shareState[label] ?: ShareStatus.IDLE

    // ── Per-candidate retry state ─────────────────────────────────────────────
    private val _retrying = mutableStateMapOf<String, Boolean>()   // localPath → in-progress
    fun isRetrying(localPath: String) = _retrying[localPath] ?: false

    // ── Manual YouTube search for unlinked / wrong matches ───────────────────
    private val _manualSearchTarget = MutableStateFlow<ManualSearchTarget?>(null)
    val manualSearchTarget: StateFlow<ManualSearchTarget?> = _manualSearchTarget.asStateFlow()

    private val _manualSearchResults = MutableStateFlow<List<YtSearchItem>>(emptyList())
    val manualSearchResults: StateFlow<List<YtSearchItem>> = _manualSearchResults.asStateFlow()

    private val _manualSearching = MutableStateFlow(false)
    val manualSearching: StateFlow<Boolean> = _manualSearching.asStateFlow()

    init {
        // ── Check if task is still running (screen-off scenario) ─────────────
        val running = graph.backgroundTasks.value.firstOrNull {
            it.notifId == AppGraph.BackgroundNotifIds.SMART_LINK
        }
        if (running != null) {
            // Task still running — mirror its progress while it runs
            viewModelScope.launch { collectProgress(running, this@SmartLinkViewModel) }
            // Also wait for it to finish, then load groups from saved progress
            viewModelScope.launch {
                graph.backgroundTasks.first { tasks -> tasks.none { it.notifId == AppGraph.BackgroundNotifIds.SMART_LINK } }
                // Running → finished — reconstruct from disk
                val groups = reviewFromSavedProgress()
                _state.value = groups
            }
        } else {
            // No active task — check if there's saved progress from a previous run
            viewModelScope.launch {
                val saved = graph.settings.loadSmartLinkProgress()
                if (saved.isNotEmpty()) {
                    // Saved candidates exist — show Review directly
                    _state.value = reviewFromSavedProgress()
                }
                // else stay Idle
            }
        }
    }

    // ── Public actions ────────────────────────────────────────────────────────

    fun startResolve() {
        _filter.value = SmartLinkFilter.ALL
        _confirmed.clear()
        _shareState.clear()
        _retrying.clear()

        graph.runBackground(
            label   = "الربط الذكي بيوتيوب",
            notifId = AppGraph.BackgroundNotifIds.SMART_LINK,
            deepLinkRoute = "smart_link",
        ) {
            // Only entries with neither a URL nor a video id, and not ignored, are candidates; an
            // entry that already has either field is never searched again.
            val entries = store.loadAll().filter { it.ytUrl.isBlank() && it.videoId.isBlank() && !it.ignored }
            if (entries.isEmpty()) {
                _state.value = SmartLinkState.Review(emptyList())
                return@runBackground
            }

            // Resume: skip entries already processed in a previous session
            val saved     = graph.settings.loadSmartLinkProgress()
            // Resume rule: any path already in saved progress, matched or unmatched, counts as
            // done. With 10 entries and 4 saved, done starts at 4 and only 6 are searched.
            val remaining = entries.filter { it.localPath !in saved }
            var done      = entries.size - remaining.size   // already-processed count
            val total     = entries.size
            setProgress(done, total)

            var autoLinked    = 0
            val resolvedPaths = mutableSetOf<String>()

            // ── Pass 1: group by subFolder (one playlist search per group) ─────
            val byFolder = remaining.groupBy { it.subFolder.ifBlank { "" } }

            for ((folderName, groupEntries) in byFolder) {
                // A playlist search only pays off for a shared folder with at least two pending
                // entries; single-entry and folderless groups fall through to the individual
                // search in pass 2.
                if (folderName.isBlank() || groupEntries.size < 2) continue
                val tokens = resolver.commonTokens(groupEntries).ifEmpty { setOf(folderName) }
                _state.value = SmartLinkState.Running(done, total, "قائمة: ${tokens.joinToString(" ")}")
                setProgress(done, total)

                // A null result skips the group without marking its entries resolved, so every
                // entry in it gets an individual search in pass 2.
                val matched = resolver.resolveGroup(folderName, groupEntries, folderName) ?: continue
                // Only entries the resolver matched are marked resolved here; group members left
                // unmatched stay out of resolvedPaths and are retried individually.
                val candidates = matched.matchedEntries.map { it.second }

                candidates.forEach { c ->
                    resolvedPaths += c.entry.localPath
                    // Perfect matches are written straight to history and not to saved progress,
                    // so they never show up in the review list rebuilt at the end.
                    if (autoApplyIfPerfect(c, folderName, matched.playlistUrl)) {
                        autoLinked++
                    } else {
                        graph.settings.saveSmartLinkResult(
                            c.entry.localPath,
                            candidateToJson(c, folderName, matched.playlistUrl, matched.playlistTitle),
                        )
                    }
                }
                // Progress counts matched entries only, and the unmatched remainder is counted in
                // pass 2, so done reaches total exactly once.
                done += candidates.size
                setProgress(done, total)
            }

            // ── Pass 2: individual search for unresolved entries ──────────────
            val unresolved = remaining.filter { it.localPath !in resolvedPaths }
            unresolved.forEachIndexed { i, entry ->
                _state.value = SmartLinkState.Running(done + i, total, entry.title.take(40))
                setProgress(done + i, total)

                val c = resolveCandidate(entry) ?: run {
                    // Failed lookups are still saved as unmatched, so a resumed run skips them and
                    // they appear as unlinked entries in review.
                    graph.settings.saveSmartLinkResult(entry.localPath, unmatchedJson())
                    return@forEachIndexed
                }

                val label = entry.subFolder.ifBlank { "—" }
                // An empty playlist URL means auto-apply never stores a folder playlist URL for
                // individually searched entries.
                if (autoApplyIfPerfect(c, label, "")) {
                    autoLinked++
                } else {
                    graph.settings.saveSmartLinkResult(
                        entry.localPath,
                        candidateToJson(c, label, "", ""),
                    )
                }
            }
            done += unresolved.size
            setProgress(done, total)

            // The review is rebuilt from disk, not from local lists, so a run that was resumed
            // shows results from earlier sessions as well.
            val result = reviewFromSavedProgress()
            _state.value = if (autoLinked > 0)
                result.copy(toast = "✓ رُبط تلقائيًا $autoLinked ملف (تطابق 100%) — الباقي يحتاج مراجعة")
            else result
        }
    }

    /**
     * Builds [SmartLinkState.Review] purely from persisted progress on disk —
     * no in-memory candidate list needed. Used on init and after task completion.
     */
    private suspend fun reviewFromSavedProgress(): SmartLinkState.Review {
        // Ignored or deleted history entries are dropped here, so their leftover saved progress is
        // silently skipped below.
        val historyMap = store.loadAll().filter { !it.ignored }
            .associateBy { it.localPath }
        val saved = graph.settings.loadSmartLinkProgress()

        val groupMap   = mutableMapOf<String, MutableList<LinkCandidate>>()
        val groupPlMap = mutableMapOf<String, String>()   // label → playlistUrl
        val groupTiMap = mutableMapOf<String, String>()   // label → playlistTitle
        val unlinked   = mutableListOf<HistoryEntry>()

        for ((path, json) in saved) {
            val entry = historyMap[path] ?: continue // removed or ignored
            // Restore persisted confirmed state
            _confirmed[path] = json.optBoolean("confirmed", true)

            val candidate = jsonToCandidate(json, entry)
            if (candidate == null) {
                unlinked.add(entry)
            } else {
                // Records written without a group label fall back to the entry's folder, then to
                // "—", which matches the labels used when saving.
                val label = json.optString("groupLabel").ifBlank {
                    entry.subFolder.ifBlank { "—" }
                }
                groupMap.getOrPut(label) { mutableListOf() }.add(candidate)
                val plUrl = json.optString("groupPlaylistUrl")
                // The last non-blank playlist URL or title seen for a label wins, and blank values
                // never clear one that is already set.
                if (plUrl.isNotBlank()) groupPlMap[label] = plUrl
                val plTi  = json.optString("groupPlaylistTitle")
                if (plTi.isNotBlank()) groupTiMap[label] = plTi
            }
        }

        val groups = groupMap.map { (label, candidates) ->
            CandidateGroup(
                label         = label,
                playlistUrl   = groupPlMap[label] ?: "",
                playlistTitle = groupTiMap[label] ?: "",
                candidates    = candidates,
            )
        }

        // Groups come out in the map's insertion order, which follows the iteration order of the
        // saved progress.
        return SmartLinkState.Review(groups = groups, unlinkedEntries = unlinked)
    }

    // ── JSON serialization helpers ────────────────────────────────────────────

    private fun candidateToJson(
        c: LinkCandidate,
        groupLabel: String,
        groupPlaylistUrl: String,
        groupPlaylistTitle: String,
    ) = JSONObject().apply {
        put("matched",               true)
        put("videoId",               c.videoId)
        put("ytUrl",                 c.ytUrl)
        put("matchedTitle",          c.matchedTitle)
        put("channelName",           c.channelName)
        put("confidence",            c.confidence)
        put("matchType",             c.matchType.name)
        put("playlistId",            c.playlistId)
        put("playlistTitle",         c.playlistTitle)
        put("groupLabel",            groupLabel)
        put("groupPlaylistUrl",      groupPlaylistUrl)
        put("groupPlaylistTitle",    groupPlaylistTitle)
        put("ytDurationSeconds",     c.ytDurationSeconds)
    }

    private fun unmatchedJson() = JSONObject().apply { put("matched", false) }

    private fun jsonToCandidate(json: JSONObject, entry: HistoryEntry): LinkCandidate? {
        // Records without a true "matched" flag, including the unmatchedJson form, become unlinked
        // entries.
        if (!json.optBoolean("matched", false)) return null
        return LinkCandidate(
            entry             = entry,
            videoId           = json.optString("videoId"),
            ytUrl             = json.optString("ytUrl"),
            matchedTitle      = json.optString("matchedTitle"),
            channelName       = json.optString("channelName"),
            confidence        = json.optDouble("confidence", 0.0),
            matchType         = runCatching { MatchType.valueOf(json.optString("matchType")) }
                                    .getOrDefault(MatchType.VIDEO_FUZZY),
            playlistId        = json.optString("playlistId"),
            playlistTitle     = json.optString("playlistTitle"),
            ytDurationSeconds = json.optLong("ytDurationSeconds", 0L),
        )
    }

    /**
     * Links the entry at [localPath] to the video the user picked in the manual search dialog.
     * Updates both [_state] (UI) and persisted progress.
     */
    fun applyManualMatch(groupLabel: String, localPath: String, picked: com.garsario.core.model.YtSearchItem) {
        viewModelScope.launch {
            // Manual matches only apply while the review is shown; in any other state the pick is
            // dropped and the dialog stays open.
            val cur = _state.value as? SmartLinkState.Review ?: return@launch
            // Find the entry (from any group's candidates, otherwise from the unlinked entries)
            val entry = cur.groups.firstNotNullOfOrNull { g -> g.candidates.find { it.entry.localPath == localPath }?.entry }
                ?: cur.unlinkedEntries.find { it.localPath == localPath }
                ?: return@launch
            // Build a fresh LinkCandidate for the picked video
            val newC = LinkCandidate(
                entry             = entry,
                videoId           = picked.videoId,
                ytUrl             = "https://www.youtube.com/watch?v=${picked.videoId}",
                matchedTitle      = picked.title,
                channelName       = picked.channelName,
                confidence        = 1.0,   // user explicitly chose this
                matchType         = com.garsario.core.model.MatchType.VIDEO_EXACT,
                ytDurationSeconds = parseManualDuration(picked.durationStr),
            )
            // Persist (overwrite old)
            val targetLabel = groupLabel
            // The manual pick is saved with empty playlist fields, so after a reload the group's
            // playlist URL comes only from its other candidates.
            graph.settings.saveSmartLinkResult(
                localPath,
                candidateToJson(newC, targetLabel, "", ""),
            )
            // Always mark as confirmed (user explicitly approved)
            _confirmed[localPath] = true
            // Update state: replace in existing groups OR add into target group
            val newGroups = cur.groups.map { g ->
                val hasOld = g.candidates.any { it.entry.localPath == localPath }
                // An entry that already sits in some group is replaced in place and is not moved
                // to the target label.
                if (hasOld) g.copy(candidates = g.candidates.map { if (it.entry.localPath == localPath) newC else it })
                else if (g.label == targetLabel) g.copy(candidates = g.candidates + newC)
                else g
            }
            // If target group doesn't exist yet (was unlinked), create it
            val finalGroups = if (newGroups.none { it.label == targetLabel })
                // The new group has no playlist URL, so sharing is unavailable for it.
                newGroups + CandidateGroup(label = targetLabel, candidates = listOf(newC))
            else newGroups
            val newUnlinked = cur.unlinkedEntries.filter { it.localPath != localPath }
            _state.value = cur.copy(groups = finalGroups, unlinkedEntries = newUnlinked, toast = null)
            closeManualSearch()
        }
    }

    // ── Ignore entire playlist — don't match this group ──────────────────
    /**
     * Mark every candidate in [group] as ignored in the download history store,
     * clear their saved progress and confirmation state, and drop the group from
     * the in-memory review state so it disappears from the UI.
     */
    fun ignoreGroup(group: CandidateGroup) {
        // Paths are taken before launching, so later edits to the group do not change what gets
        // ignored.
        val paths = group.candidates.map { it.entry.localPath }
        viewModelScope.launch {
            store.setIgnored(paths, true)
            graph.settings.clearSmartLinkResults(paths)
            paths.forEach { _confirmed.remove(it) }
            // Drop the group from in-memory state
            _state.update { cur ->
                if (cur is SmartLinkState.Review) cur.copy(
                    groups = cur.groups.filter { !(it.label == group.label && it.playlistUrl == group.playlistUrl) },
                )
                else cur
            }
        }
    }

    /** Utility: parse "83", "1:23" or "1:23:45" → seconds. Returns 0 if invalid. */
    private fun parseManualDuration(durStr: String): Long {
        // Non-numeric parts are dropped rather than rejected, so "1:xx" becomes one part and reads
        // as 1 second. For example, "1:23:45" gives 3600 + 1380 + 45 = 5025.
        val parts = durStr.trim().split(":").mapNotNull { it.toLongOrNull() }
        return when (parts.size) {
            1 -> parts[0]
            2 -> parts[0] * 60 + parts[1]
            3 -> parts[0] * 3600 + parts[1] * 60 + parts[2]
            else -> 0L
        }
    }

    // ── Manual YouTube search dialog ──────────────────────────────────────────

    fun openManualSearch(groupLabel: String, localPath: String, defaultQuery: String) {
        _manualSearchTarget.value = ManualSearchTarget(groupLabel, localPath, defaultQuery)
        _manualSearchResults.value = emptyList()
        runManualSearch(defaultQuery)
    }

    fun closeManualSearch() {
        _manualSearchTarget.value = null
        _manualSearchResults.value = emptyList()
    }

    fun runManualSearch(query: String) {
        // A blank query clears the results without a network call, and the searching flag is left
        // untouched.
        if (query.isBlank()) { _manualSearchResults.value = emptyList(); return }
        viewModelScope.launch {
            _manualSearching.value = true
            // A failed search gives no results (manualSearch catches it).
            val all = withContext(Dispatchers.IO) { manualSearch(query) }
            // Only videos
            _manualSearchResults.value = all.filter { it.itemType == ItemType.VIDEO }
            _manualSearching.value = false
        }
    }

    /**
     * Resolve one unmatched entry on-demand (button on each candidate card).
     * Updates both [_state] (UI) and persisted progress (survives app close).
     */
    fun retryResolveEntry(entry: HistoryEntry) {
        // The per-path flag blocks concurrent retries for the same entry; it is cleared before the
        // state check, so it never stays set.
        if (_retrying[entry.localPath] == true) return
        _retrying[entry.localPath] = true
        viewModelScope.launch {
            val candidate = withContext(Dispatchers.IO) { resolveCandidate(entry) }
            _retrying.remove(entry.localPath)

            // The state is read after the network call, so a reset during the search drops the
            // result even though nothing was saved yet.
            val cur = _state.value as? SmartLinkState.Review ?: return@launch
            if (candidate == null) {
                _state.update { s ->
                    if (s is SmartLinkState.Review) s.copy(toast = "لم يُعثر على مطابقة: ${entry.title.take(30)}") else s
                }
                return@launch
            }
            val targetLabel = entry.subFolder.ifBlank { "—" }
            graph.settings.saveSmartLinkResult(
                entry.localPath,
                candidateToJson(candidate, targetLabel, "", ""),
            )
            val newGroups = cur.groups.toMutableList()
            // Retried candidates only join a group without a playlist, so playlist groups with the
            // same label keep their own members.
            val idx = newGroups.indexOfFirst { it.label == targetLabel && it.playlistUrl.isBlank() }
            if (idx >= 0) {
                val g = newGroups[idx]
                newGroups[idx] = g.copy(candidates = g.candidates + candidate)
            } else {
                newGroups.add(CandidateGroup(label = targetLabel, candidates = listOf(candidate)))
            }
            val newUnlinked = cur.unlinkedEntries.filter { it.localPath != entry.localPath }
            _state.value = cur.copy(groups = newGroups, unlinkedEntries = newUnlinked, toast = null)
        }
    }

    fun clearToast() = _state.update { if (it is SmartLinkState.Review) it.copy(toast = null) else it }

    /**
     * Auto-applies a candidate ONLY when its confidence is a perfect 100% match.
     * Persists the link immediately and records the playlist URL for the folder.
     * Returns true if it was auto-applied, false otherwise (caller falls back to saving
     * as pending review).
     */
    private suspend fun autoApplyIfPerfect(
        c: LinkCandidate,
        groupLabel: String,
        groupPlaylistUrl: String,
    ): Boolean {
        // Only a confidencePct of 100 or more is auto-applied; anything lower always goes to
        // review.
        if (c.confidencePct < 100) return false
        val applied = store.applyLinkCandidates(listOf(c.copy(confirmed = true)))
        // The store returns the paths it actually applied, and a rejected link is reported as not
        // applied so the caller saves it for review.
        if (c.entry.localPath !in applied) return false
        if (groupPlaylistUrl.isNotBlank()) {
            graph.settings.saveFolderPlaylistUrl(groupLabel, groupPlaylistUrl)
        }
        return true
    }

    /**
     * Applies only the confirmed candidates of [groups] to persistent history.
     */
    fun applyConfirmed(groups: List<CandidateGroup>) {
        viewModelScope.launch {
            groups.filter { it.playlistUrl.isNotBlank() }.forEach { g -> graph.settings.saveFolderPlaylistUrl(g.label, g.playlistUrl) }
            // Candidates without an explicit choice count as confirmed; choices are keyed by local path.
            val all = groups.flatMap { it.candidates }.map { c -> c.copy(confirmed = _confirmed.getOrDefault(c.entry.localPath, true)) }
            val attempted = all.filter { it.confirmed }
            val actuallyUpdated = store.applyLinkCandidates(all)
            // Only entries the store reports as updated count as applied.
            val applied = attempted.filter { it.entry.localPath in actuallyUpdated }
            actuallyUpdated.forEach { _confirmed.remove(it) }
            graph.settings.clearSmartLinkResults(actuallyUpdated)
            // If something was attempted but nothing applied, stay in Review with an error message instead
            // of switching to Applied.
            if (applied.isEmpty() && attempted.isNotEmpty()) {
                _state.update { s ->
                    if (s is SmartLinkState.Review) s.copy(toast = "تعذّر تطبيق الروابط — أعد فتح الشاشة وحاول مرة أخرى") else s
                }
            } else {
                _state.value = SmartLinkState.Applied(applied)
            }
        }
    }

    /** Reset to Idle so user can run a new pass. Saved progress is kept. */
    fun reset() { _state.value = SmartLinkState.Idle }
}
