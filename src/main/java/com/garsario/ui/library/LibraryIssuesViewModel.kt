/*
 * Scans the download history for library problems (duplicate groups, incomplete playlists and
 * broken paths) and exposes the results, busy flags, user messages and per-playlist verification
 * outcomes to the UI as StateFlows. A scan loads history entries and dismissed keys on IO and
 * detects issues on Default. It then adds folders that have a stored playlist URL, publishes the
 * result to both _issues and the shared graph.libraryIssues, and restarts YouTube verification
 * from an empty outcome map. Verification outcomes are keyed by keyOf. Keys in flight sit in
 * _verifying so one key is not checked twice at once, and the whole outcome map is rewritten to
 * ResultCache after each check so init can restore it. The missing-items sheet stores its playlist
 * in sheetPlaylist, and refresh and download actions return without it.
 */
package com.garsario.ui.library

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garsario.GarsaRioApp
import com.garsario.core.ResultCache
import com.garsario.core.model.DownloadRecord
import com.garsario.core.model.DuplicateGroup
import com.garsario.core.model.HistoryEntry
import com.garsario.core.model.IncompletePlaylist
import com.garsario.core.model.ItemType
import com.garsario.core.model.LibraryIssues
import com.garsario.core.model.PlaylistItem
import com.garsario.core.naming.TextSimilarity
import com.garsario.core.storage.StorageAccess
import com.garsario.data.history.LibraryPathRepair
import com.garsario.data.repo.MissingCheckOutcome
import com.garsario.data.repo.MissingItem
import com.garsario.data.repo.checkPlaylistMissing
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

/**
 * المكتبة الذكية — يكشف عن مشاكل مجلدات التنزيل ويُنظّفها.
 *
 * الميزات:
 *   ① المكررات    — مجموعات ق. تشغيل في أكثر من مجلد
 *   ② القوائم الناقصة — قوائم تنقصها مقاطع
 *   ③ مسارات مكسورة  — ملفات السجل لم تعد موجودة على القرص
 */
class LibraryIssuesViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The cast requires the Application to be GarsaRioApp; any other Application type throws
     * ClassCastException when the view model is created.
     */
    internal val graph = (app as GarsaRioApp).graph
    internal val store = graph.downloadHistory

    /**
     * Seeded from graph.libraryIssues so a re-created view model shows the last scan at once; init
     * treats null here as the signal to run a full rescan.
     */
    internal val _issues    = MutableStateFlow<LibraryIssues?>(graph.libraryIssues.value)
    val issues: StateFlow<LibraryIssues?> = _issues.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _tab = MutableStateFlow(IssuesTab.DUPLICATES)
    val tab: StateFlow<IssuesTab> = _tab.asStateFlow()

    // رسالة آخر عملية
    internal val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    // حالة إصلاح المسارات المكسورة
    private val _repairing = MutableStateFlow(false)
    val repairing: StateFlow<Boolean> = _repairing.asStateFlow()

    /** يصلح مسارات المكتبة المكسورة ثم يعيد الفحص إن أُصلح شيء. */
    fun repairPaths() {
        // Skips the call while _repairing is true, so a repair already running is not started
        // again from this method.
        if (_repairing.value) return
        viewModelScope.launch {
            _repairing.value = true
            val r = LibraryPathRepair.repair(getApplication(), store)
            _repairing.value = false
            // Message choice, traced: repaired=0 and stillMissing=0 gives the all-healthy text;
            // repaired=3 and stillMissing=0 gives "fixed 3"; repaired=3 and stillMissing=2 falls
            // to the last branch and reports both counts.
            _message.value = when {
                r.repaired == 0 && r.stillMissing == 0 -> "كل مسارات المكتبة سليمة — لا حاجة لإصلاح"
                r.stillMissing == 0                    -> "✓ أُصلح ${r.repaired} مسار"
                else                                   -> "✓ أُصلح ${r.repaired} مسار — ${r.stillMissing} ملف لم يُعثر عليه (قد يكون حُذف فعلاً)"
            }
            // Only a repair that changed at least one path triggers rescan, so the issue list is
            // rebuilt from the corrected history.
            if (r.repaired > 0) rescan()
        }
    }

    // ── نتائج التحقق الحيّ من قوائم YouTube الناقصة ──────────────────────────
    // المفتاح هو مسار المجلد الكامل، وإلا subFolder.
    internal val _checkingMissing  = MutableStateFlow<Set<String>>(emptySet())
    /**
     * Holds keyOf keys whose sheet check was started by runMissingCheck, so any open UI can show a
     * spinner for that playlist.
     */
    val checkingMissing: StateFlow<Set<String>> = _checkingMissing.asStateFlow()

    /**
     * Maps a keyOf key to the last check outcome; restored by loadVerifyCache, cleared by rescan
     * and written back by saveVerifyCache after each change.
     */
    internal val _verifiedMissing  = MutableStateFlow<Map<String, MissingCheckOutcome>>(emptyMap())
    val verifiedMissing: StateFlow<Map<String, MissingCheckOutcome>> = _verifiedMissing.asStateFlow()

    /**
     * Keys with a verification in flight; verifyIncompletePlaylists skips them, while
     * retryVerification and linkAndVerify return early for them.
     */
    private val _verifying       = MutableStateFlow<Set<String>>(emptySet())
    val verifying: StateFlow<Set<String>>   = _verifying.asStateFlow()

    // مسار المجلد إن وُجد، وإلا اسم المجلد الفرعي
    fun keyOf(p: IncompletePlaylist): String = p.folderPath.ifBlank { p.subFolder }

    // ربط قائمة تشغيل يدوياً بمجلد غير مُحدَّد رابطها
    data class PlaylistSuggestion(
        val title:       String,
        val url:         String,
        val itemCount:   Int,
        val thumbnail:   String,
        val channelName: String,
    )
    /**
     * Filled by searchPlaylists with playlist results sorted by similarity to the folder name and
     * local file names.
     */
    private val _playlistSuggestions  = MutableStateFlow<List<PlaylistSuggestion>>(emptyList())
    val playlistSuggestions: StateFlow<List<PlaylistSuggestion>> = _playlistSuggestions.asStateFlow()
    private val _searchingPlaylists   = MutableStateFlow(false)
    val searchingPlaylists: StateFlow<Boolean> = _searchingPlaylists.asStateFlow()

    // معاينة قائمة التشغيل قبل الربط
    data class PlaylistPreview(
        val channelName: String,
        val items: List<PlaylistPreviewItem>
    )
    data class PlaylistPreviewItem(val title: String, val durationStr: String)
    /**
     * Null while a preview loads or after clearPlaylistPreview closes it.
     */
    private val _playlistPreview    = MutableStateFlow<PlaylistPreview?>(null)
    val playlistPreview: StateFlow<PlaylistPreview?> = _playlistPreview.asStateFlow()
    private val _previewingPlaylist = MutableStateFlow(false)
    val previewingPlaylist: StateFlow<Boolean> = _previewingPlaylist.asStateFlow()

    // ── ورقة المقاطع الناقصة (كتلة قائمة التشغيل الناقصة) ─────────────────────────
    internal val _missingItemsSheet = MutableStateFlow<MissingItemsSheetState?>(null)
    val missingItemsSheet: StateFlow<MissingItemsSheetState?> = _missingItemsSheet.asStateFlow()

    // القائمة المعروضة حالياً في ورقة المقاطع الناقصة
    internal var sheetPlaylist: IncompletePlaylist? = null

    /**
     * Order matters in the else branch: loadVerifyCache runs first, so verifyIncompletePlaylists
     * finds cached keys in _verifiedMissing and skips them instead of querying YouTube again.
     */
    init {
        // إذا وُجدت نتائج مُسبقة في AppGraph لا نعيد المسح — نُحمّل كاش التحقق ثم نتحقق
        if (_issues.value == null) {
            rescan()
        } else {
            viewModelScope.launch {
                loadVerifyCache()
                verifyIncompletePlaylists()
            }
        }
    }

    fun setTab(t: IssuesTab) { _tab.value = t }
    fun clearMessage() { _message.value = null }

    // ─── مسح رئيسي ───────────────────────────────────────────────────────────

    fun rescan() {
        // Loading, detection and publishing run in sequence in one coroutine, so verification
        // below always sees the new issue list.
        viewModelScope.launch {
            _isLoading.value = true
            val entries = withContext(Dispatchers.IO) {
                loadEntries()
            }
            // Dismissed keys go to detectLibraryIssues along with the entries, before any
            // filtering of results.
            val dismissed = withContext(Dispatchers.IO) {
                loadDismissedKeys()
            }
            // الكشف خارج الخيط الرئيسي
            val raw = withContext(Dispatchers.Default) {
                // Detection runs on Dispatchers.Default because it is CPU work over all history
                // entries, not IO.
                detectLibraryIssues(entries, dismissed)
            }
            // أضف مجلدات لها رابط قائمة محفوظ ولم تُكتشف كقوائم ناقصة
            val result = raw.copy(
                incompletePlaylists = augmentWithStoredUrls(raw.incompletePlaylists, entries)
            )
            // Published to both the local flow and the shared graph so a later instance of this
            // view model starts from this result (see init).
            _issues.value = result
            graph.libraryIssues.value = result
            _isLoading.value = false
            // نُصفّر _verifiedMissing كاملاً حتى لا تبقى نتائج قديمة
            _verifiedMissing.value = emptyMap()
            // An empty JSON object replaces the stored cache, so a restart cannot restore outcomes
            // from before this scan; after that, every playlist in the new list has no outcome and
            // gets checked.
            withContext(Dispatchers.IO) {
                ResultCache.save(getApplication(), VERIFY_CACHE_KEY, JSONObject())
            }
            // التحقق من المقاطع الناقصة بالمقارنة مع YouTube في الخلفية
            verifyIncompletePlaylists()
        }
    }

    /** [entries] هي السجلات التي حمّلها rescan. */
    private suspend fun augmentWithStoredUrls(
        playlists: List<IncompletePlaylist>,
        entries: List<HistoryEntry>
    ): List<IncompletePlaylist> {
        // Any failure reading the stored folder-to-URL map becomes an empty map, and the list is
        // then returned unchanged.
        val urlMap = runCatching { graph.settings.allFolderPlaylistUrls.first() }
            .getOrDefault(emptyMap())
        if (urlMap.isEmpty()) return playlists

        // Coverage is matched by subFolder name, not keyOf, so a folder already detected is never
        // added a second time.
        val alreadyCovered = playlists.map { it.subFolder }.toSet()
        val byName = entries.filter { it.subFolder.isNotBlank() }.groupBy { it.subFolder }

        // Example: stored {"Lectures" -> url} with three history entries in "Lectures" that
        // detection missed yields one extra playlist with downloadedCount 3 and no missing
        // numbers. A blank URL, an unknown folder name or a folder with one file yields nothing.
        val extra = urlMap.mapNotNull { (name, url) ->
            if (name in alreadyCovered || url.isBlank()) return@mapNotNull null
            val fileEntries = byName[name] ?: return@mapNotNull null
            if (fileEntries.size < 2) return@mapNotNull null  // only folders with two or more files
            IncompletePlaylist(
                subFolder       = name,
                ytPlaylistUrl   = url,
                downloadedCount = fileEntries.size,
                missingNumbers  = emptyList(),
                entries         = fileEntries,
                folderPath      = fileEntries.firstOrNull()?.localPath
                    ?.let { p -> if (p.startsWith("content://"))
                                 StorageAccess.derivePath(p)?.parentFile?.absolutePath
                             else File(p).parent } ?: ""
            )
        }
        return playlists + extra
    }

    // ─── مقارنة ذكية مع YouTube ──────────────────────────────────────────────

    private fun verifyIncompletePlaylists() {
        // Takes a snapshot of the current list; with no scan result there is nothing to verify.
        val candidates = _issues.value?.incompletePlaylists ?: return
        // Playlists are checked one after another in a single coroutine, each awaiting
        // checkPlaylistMissing before the next starts.
        viewModelScope.launch {
            for (playlist in candidates) {
                val key = keyOf(playlist)
                // تخطَّ ما له نتيجة أو ما يُفحص الآن
                if (key in _verifiedMissing.value || key in _verifying.value) continue
                // The key is marked in flight before the suspending check so retryVerification and
                // linkAndVerify return early for it meanwhile.
                _verifying.update { it + key }
                val outcome = checkPlaylistMissing(
                    context      = getApplication(),
                    graph        = graph,
                    folderName   = playlist.subFolder,
                    playlistUrl  = resolvedUrlFor(playlist),
                    localEntries = playlist.entries,
                )
                _verifiedMissing.update { it + (key to outcome) }
                _verifying.update { it - key }
                // The cache is rewritten after every playlist, so outcomes finished before a
                // cancellation are already stored.
                saveVerifyCache()
            }
        }
    }

    // الرابط المحفوظ للمجلد إن لم يكن فارغاً، وإلا رابط القائمة المكتشف
    private suspend fun resolvedUrlFor(playlist: IncompletePlaylist) =
        runCatching { graph.settings.getFolderPlaylistUrl(playlist.subFolder) }
            .getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?: playlist.ytPlaylistUrl

    /**
     * With forceResolve the stored folder URL is cleared and no known URL is passed, so the check
     * has to find the playlist afresh; otherwise the stored or detected URL from resolvedUrlFor is
     * reused.
     */
    fun retryVerification(playlist: IncompletePlaylist, forceResolve: Boolean = false) {
        val key = keyOf(playlist)
        if (key in _verifying.value) return
        viewModelScope.launch {
            // Removing the old outcome first makes the UI drop the previous result while the new
            // check runs.
            _verifiedMissing.update { it - key }
            _verifying.update { it + key }
            // force re-resolve: discard the stored link so a fresh lookup replaces it;
            // otherwise reuse the stored one first.
            if (forceResolve) graph.settings.clearFolderPlaylistUrl(playlist.subFolder)
            val knownUrl = if (forceResolve) "" else resolvedUrlFor(playlist)
            val outcome = checkPlaylistMissing(
                context      = getApplication(),
                graph        = graph,
                folderName   = playlist.subFolder,
                playlistUrl  = knownUrl,
                localEntries = playlist.entries,
                forceResolve = forceResolve,
            )
            _verifiedMissing.update { it + (key to outcome) }
            _verifying.update { it - key }
            saveVerifyCache()
        }
    }

    // ── Persistent cache: store full results so they survive app restarts ────
    private companion object {
        /**
         * One key shared by rescan's reset, loadVerifyCache and saveVerifyCache; all three read or
         * write the same JSON layout.
         */
        const val VERIFY_CACHE_KEY = "playlist_verify"
    }

    /**
     * Reads a JSON object keyed by keyOf, where each value carries total, error, fetchedAt and a
     * missing array of idx, videoId, title, thumb, dur and durSec, the field names saveVerifyCache
     * writes.
     */
    private suspend fun loadVerifyCache() {
        withContext(Dispatchers.IO) {
            val root = ResultCache.load(getApplication(), VERIFY_CACHE_KEY) ?: return@withContext
            val restored = mutableMapOf<String, MissingCheckOutcome>()
            // Each key is parsed inside runCatching, so a malformed entry is skipped without
            // losing the others.
            root.keys().forEach { key ->
                runCatching {
                    val o = root.getJSONObject(key)
                    val items = buildList {
                        val arr = o.optJSONArray("missing") ?: JSONArray()
                        for (i in 0 until arr.length()) {
                            val m = arr.getJSONObject(i)
                            add(MissingItem(
                                playlistIndex = m.optInt("idx"),
                                item = PlaylistItem(
                                    videoId         = m.optString("videoId"),
                                    title           = m.optString("title"),
                                    thumbnailUrl    = m.optString("thumb"),
                                    duration        = m.optString("dur"),
                                    durationSeconds = m.optLong("durSec")
                                )
                            ))
                        }
                    }
                    // Absent numeric fields default to 0 through optInt and optLong, and the ""
                    // that saveVerifyCache writes for a null error maps back to null through
                    // ifBlank.
                    restored[key] = MissingCheckOutcome(
                        totalPlaylist = o.optInt("total"),
                        missingItems  = items,
                        error         = o.optString("error").ifBlank { null },
                        fetchedAtMs   = o.optLong("fetchedAt")
                    )
                }
            }
            // In restored + it the in-memory map is on the right, so an outcome already computed
            // in this session wins over the cached one for the same key.
            if (restored.isNotEmpty()) _verifiedMissing.update { restored + it }
        }
    }

    /**
     * Serialises the whole current map on every call, fully replacing what was stored before.
     */
    private suspend fun saveVerifyCache() {
        withContext(Dispatchers.IO) {
            val root = JSONObject()
            _verifiedMissing.value.forEach { (key, out) ->
                val o = JSONObject()
                o.put("total", out.totalPlaylist)
                // A null error is stored as "" because loadVerifyCache turns a blank error back
                // into null.
                o.put("error", out.error ?: "")
                o.put("fetchedAt", out.fetchedAtMs)
                val arr = JSONArray()
                out.missingItems.forEach { mi ->
                    arr.put(JSONObject().apply {
                        put("idx",     mi.playlistIndex)
                        put("videoId", mi.item.videoId)
                        put("title",   mi.item.title)
                        put("thumb",   mi.item.thumbnailUrl)
                        put("dur",     mi.item.duration)
                        put("durSec",  mi.item.durationSeconds)
                    })
                }
                o.put("missing", arr)
                root.put(key, o)
            }
            ResultCache.save(getApplication(), VERIFY_CACHE_KEY, root)
        }
    }

    /**
     * يجلب قائمة محتوى قائمة تشغيل من YouTube لعرضها قبل الربط.
     */
    fun previewPlaylist(suggestion: PlaylistSuggestion) {
        // The previous preview is cleared before loading so the dialog never shows the last
        // playlist's items under the new title.
        viewModelScope.launch {
            _previewingPlaylist.value = true
            _playlistPreview.value = null
            val items = withContext(Dispatchers.IO) {
                previewPlaylistItems(suggestion)
            }
            _playlistPreview.value = PlaylistPreview(
                channelName = suggestion.channelName,
                items       = items.map { PlaylistPreviewItem(it.title, it.durationStr) }
            )
            _previewingPlaylist.value = false
        }
    }

    /** يُغلق نافذة المعاينة */
    fun clearPlaylistPreview() { _playlistPreview.value = null }

    /**
     * يبحث في يوتيوب عن قوائم تطابق اسم المجلد وأسماء المقاطع الموجودة فيه.
     */
    fun searchPlaylists(query: String, localFileNames: List<String> = emptyList()) {
        viewModelScope.launch {
            _searchingPlaylists.value = true
            _playlistSuggestions.value = emptyList()
            // طبّع الاستعلام، وإن صار فارغاً استخدم الأصلي
            val normalizedQuery = TextSimilarity.normalize(query).ifBlank { query }
            // Search uses the normalised query; if normalising leaves it blank, the original query
            // is sent instead.
            val results = withContext(Dispatchers.IO) {
                playlistSearchResults(normalizedQuery)
            }
            // بناء قائمة الأسماء المرجعية: الاستعلام الأصلي + أسماء الملفات
            val allRefs = listOf(query) + localFileNames
            // Example: refs ["Lecture series", "ep01"] score each result by its best searchScore
            // over both refs, so a title close to any local file name ranks high. Non-playlist
            // results and results with a blank videoId are dropped, and the playlist URL is built
            // from that videoId as the list parameter.
            _playlistSuggestions.value = results
                .filter { it.itemType == ItemType.PLAYLIST && it.videoId.isNotBlank() }
                // رتّب بدرجة تطابق عالية أولاً (أعلى درجة مع أيٍّ من الأسماء المرجعية)
                .map { r ->
                    val score = allRefs.maxOf { ref -> TextSimilarity.searchScore(ref, r.title) }
                    score to PlaylistSuggestion(
                        title       = r.title,
                        url         = "https://www.youtube.com/playlist?list=${r.videoId}",
                        itemCount   = r.itemCount,
                        thumbnail   = r.thumbnailUrl,
                        channelName = r.channelName
                    )
                }
                .sortedByDescending { (score, _) -> score }
                .map { (_, s) -> s }
            // Cleared only after the suggestions are published, so the UI never shows an empty
            // list with the spinner already off.
            _searchingPlaylists.value = false
        }
    }

    /**
     * يربط قائمة التشغيل باسم المجلد ثم يُعيد التحقق.
     */
    fun linkAndVerify(playlist: IncompletePlaylist, playlistUrl: String) {
        val key = keyOf(playlist)
        if (key in _verifying.value) return
        viewModelScope.launch {
            // The URL is saved as confirmed before checking, so later resolvedUrlFor calls return
            // it for this folder.
            graph.settings.saveFolderPlaylistUrl(playlist.subFolder, playlistUrl, confirmed = true)
            _verifiedMissing.update { it - key }
            _verifying.update { it + key }
            val outcome = checkPlaylistMissing(
                context      = getApplication(),
                graph        = graph,
                folderName   = playlist.subFolder,
                playlistUrl  = playlistUrl,
                localEntries = playlist.entries
            )
            _verifiedMissing.update { it + (key to outcome) }
            _verifying.update { it - key }
            saveVerifyCache()
        }
    }

    /** يمسح الربط الخاطئ لمجموعة مكررات. */
    fun clearMislinkedGroup(group: DuplicateGroup) {
        // Delegates to clearMislinked inside the view model scope, so the work is cancelled with
        // the view model.
        viewModelScope.launch {
            clearMislinked(group)
        }
    }

    fun dismissDuplicateGroup(group: DuplicateGroup) {
        // Delegates to dismissDuplicateGroupAction in the view model scope.
        viewModelScope.launch {
            dismissDuplicateGroupAction(group)
        }
    }

    fun deleteEntry(entry: HistoryEntry) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                // The file is removed on IO; the issue list is then patched locally instead of
                // rescanning.
                deleteEntryFile(entry)
            }
            // تحديث محلي
            _issues.update { current ->
                current ?: return@update current
                // The entry is removed from each group by localPath, and groups left with one
                // entry are dropped because one copy is no longer a duplicate.
                current.copy(
                    duplicates = current.duplicates
                        .map { g -> g.copy(entries = g.entries.filter { it.localPath != entry.localPath }) }
                        .filter { it.entries.size > 1 }
                )
            }
            // Mirrors the patched list into the shared graph so a re-created view model does not
            // show the deleted file.
            graph.libraryIssues.value = _issues.value
            // The filename is cut to 40 characters to keep the message short.
            _message.value = "✓ حُذف: ${entry.filename.take(40)}"
        }
    }

    // ─── إدارة المكررات ──────────────────────────────────────────────────────

    /** يحدد أفضل نسخة في المجلد: أكبر حجم ملف، ثم الأحدث تاريخاً */
    fun bestOf(entries: List<HistoryEntry>): HistoryEntry? =
        entries.maxWithOrNull(compareBy({ it.sizeBytes }, { it.downloadedAt }))

    /** يحذف كل النسخ المكررة في المجموعة ويُبقي الأفضل */
    fun deleteFolderGroup(entries: List<HistoryEntry>) {
        viewModelScope.launch {
            // Example: two copies of 10 MB downloaded at times 5 and 9 give the second as best,
            // since size ties fall back to downloadedAt. An empty list gives null and nothing to
            // delete.
            val best       = bestOf(entries)
            val toDelete   = entries.filter { it != best }
            // The same path set drives both file deletion and the pruning of groups below.
            val deletePaths = toDelete.map { it.localPath }.toSet()
            // احذف الملفات خارج الخيط الرئيسي
            withContext(Dispatchers.IO) {
                deleteFolderGroupPaths(deletePaths)
            }
            // Same pruning as deleteEntry: removed paths leave every group, and groups with one
            // entry left disappear.
            _issues.update { current ->
                current ?: return@update current
                current.copy(
                    duplicates = current.duplicates
                        .map { g -> g.copy(entries = g.entries.filter { it.localPath !in deletePaths }) }
                        .filter { it.entries.size > 1 }
                )
            }
            graph.libraryIssues.value = _issues.value
            _message.value = "✓ حُذف ${toDelete.size} نسخة مكررة، واحتُفظ بالأفضل"
        }
    }

    /**
     * يحذف نسخ المجلد [folderKey] من كل مجموعات المكررات المعطاة.
     */
    fun deleteFolderAcrossGroups(groups: List<DuplicateGroup>, folderKey: String) {
        viewModelScope.launch {
            // Delegates to deleteAcrossGroups in the view model scope.
            deleteAcrossGroups(groups, folderKey)
        }
    }

    /**
     * يفتح ورقة المقاطع الناقصة بالنتيجة المخزنة إن وُجدت، ثم يبدأ فحصاً جديداً.
     */
    fun openMissingItemsSheet(playlist: IncompletePlaylist) {
        val key = keyOf(playlist)
        // Refresh and download actions read sheetPlaylist and return without it, so it must be set
        // before the sheet is shown.
        sheetPlaylist = playlist   // خزّن لدعم التحديث
        val cached = _verifiedMissing.value[key]
        // Shows the cached outcome at once, or an empty outcome with fetchedAtMs 0, with checking
        // on, then starts a non-forced check.
        _missingItemsSheet.value = MissingItemsSheetState(
            folderName  = playlist.subFolder,
            outcome     = cached ?: MissingCheckOutcome(),
            checking    = true,
            fetchedAtMs = cached?.fetchedAtMs ?: 0L,
        )
        runMissingCheck(playlist, forceRefresh = false)
    }

    /**
     * يعيد فحص قائمة الورقة المفتوحة مع تحديث إجباري.
     */
    fun refreshMissingItemsSheet() {
        // Does nothing when no sheet is open.
        val playlist = sheetPlaylist ?: return
        runMissingCheck(playlist, forceRefresh = true)
    }

    /**
     * Runs a missing-items check (forced or not) in the background, keeping the
     * sheet open on the spinner and toggling _checkingMissing so every open UI
     * reflects it.
     */
    private fun runMissingCheck(playlist: IncompletePlaylist, forceRefresh: Boolean) {
        val key = keyOf(playlist)
        val folder = playlist.subFolder
        // Both flags are set synchronously before launch, so the spinner appears even before the
        // coroutine starts.
        _checkingMissing.update { it + key }
        _missingItemsSheet.update { s -> s?.copy(checking = true) }
        viewModelScope.launch {
            runMissingCheckAction(forceRefresh, key, folder, playlist)
            // Persists the current _verifiedMissing after runMissingCheckAction finishes.
            saveVerifyCache()
        }
    }

    fun closeMissingItemsSheet() {
        // sheetPlaylist is cleared with the sheet, so later refresh or download calls return
        // early.
        _missingItemsSheet.value = null
        sheetPlaylist = null
    }

    /** يبني سجلات تنزيل معلّقة للمقاطع الناقصة، كلها بنفس طابع الدفعة الزمني */
    private fun buildMissingRecords(
        folder: String,
        isAudio: Boolean,
        items: List<MissingItem>,
        qualityCode: String
    ): List<DownloadRecord> {
        // One timestamp is shared by every record in the batch.
        val batchAnchorMs = System.currentTimeMillis()
        // Example: "audio192" gives 192 kbps, while "audio" or a non-numeric suffix gives 128;
        // video records get 0.
        val bitrateKbps = if (isAudio) (qualityCode.removePrefix("audio").toIntOrNull() ?: 128) else 0
        // Each record gets a new random UUID, pending status, speed 1.0, silence disabled and the
        // playlist index of its missing item.
        return items.map { mi ->
            DownloadRecord(
                uuid          = UUID.randomUUID().toString(),
                title         = mi.item.title,
                ytUrl         = "https://www.youtube.com/watch?v=${mi.item.videoId}",
                qualityCode   = qualityCode,
                isAudio       = isAudio,
                bitrateKbps   = bitrateKbps,
                speedFactor   = 1.0f,
                silenceMode   = "disabled",
                subFolder     = folder,
                notifId       = 0,
                status        = "pending",
                playlistIndex = mi.playlistIndex,
                originalTitle = mi.item.title,
                batchAnchorMs = batchAnchorMs
            )
        }
    }

    /** يُضيف مقطعاً واحداً من القائمة الناقصة إلى طابور التنزيل */
    fun downloadMissingItem(item: MissingItem, isAudio: Boolean, qualityCode: String) {
        // Needs the open sheet's playlist for the target folder and key.
        val playlist = sheetPlaylist ?: return
        viewModelScope.launch {
            val records = buildMissingRecords(playlist.subFolder, isAudio, listOf(item), qualityCode)
            graph.settings.saveDownloadRecords(records)
            // علّم المقطع كمُضاف وامسح نتيجة التحقق المخزنة
            _verifiedMissing.update { it - keyOf(playlist) }
            saveVerifyCache()
            _missingItemsSheet.update { s ->
                s?.copy(queuedVideoIds = s.queuedVideoIds + item.item.videoId)
            }
            _message.value = "✓ أُضيف \"${item.item.title}\" للتنزيل"
        }
    }

    /** يضيف كل المقاطع الناقصة في الورقة الحالية إلى طابور التنزيل */
    fun downloadAllMissingInSheet(isAudio: Boolean, qualityCode: String) {
        val playlist = sheetPlaylist ?: return
        val sheet = _missingItemsSheet.value ?: return
        // استبعد المقاطع المُضافة مسبقاً في هذه الجلسة — يمنع الحلقات المكررة
        val remaining = sheet.outcome.missingItems.filter { it.item.videoId !in sheet.queuedVideoIds }
        // Returns without saving or messaging when everything is already queued.
        if (remaining.isEmpty()) return
        viewModelScope.launch {
            val records = buildMissingRecords(playlist.subFolder, isAudio, remaining, qualityCode)
            graph.settings.saveDownloadRecords(records)
            // امسح نتيجة التحقق المخزنة لهذه القائمة
            _verifiedMissing.update { it - keyOf(playlist) }
            saveVerifyCache()
            // ابقَ في الورقة مع علامة الإضافة — لا تُغلقها
            _missingItemsSheet.update { s ->
                s?.copy(queuedVideoIds = s.queuedVideoIds + remaining.map { it.item.videoId })
            }
            // The count is taken from the records actually saved, not from the sheet's full
            // missing list.
            _message.value = "✓ أُضيف ${records.size} حلقة ناقصة للتنزيل"
        }
    }
}
