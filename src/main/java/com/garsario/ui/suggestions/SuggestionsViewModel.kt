/*
 * A view model that keeps one state flow for a suggestions screen with four areas: watch history,
 * bookmarks, smart suggestions built from download history, and community suggestions. Each public
 * action changes `_state` through `copy`, and most of them start a coroutine in `viewModelScope`.
 * Remote or storage work inside those coroutines moves to `Dispatchers.IO`, and the results are
 * written back into the state. Creating the view model loads bookmarks and community entries right
 * away, while smart suggestions wait until the SMART tab is picked. Actions report their outcome
 * through `statusToast`, which stays set until `clearToast` is called.
 */
package com.garsario.ui.suggestions

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garsario.AppGraph
import com.garsario.GarsaRioApp
import com.garsario.core.FileLog
import com.garsario.core.model.CommunitySuggestion
import com.garsario.core.model.ItemType
import com.garsario.core.model.YtSearchItem
import com.garsario.core.naming.TextSimilarity
import com.garsario.core.remote.SupabaseClient
import com.garsario.data.history.DownloadHistoryStore
import com.garsario.data.history.SmartLinkResolver
import com.garsario.data.prefs.SettingsStore
import com.garsario.data.repo.YoutubeRepository
import com.garsario.data.suggestions.Bookmark
import com.garsario.data.suggestions.SuggestionsStore
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

class SuggestionsViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The cast throws ClassCastException if the application is not a `GarsaRioApp`, so the view
     * model needs that application class.
     */
    private val graph: AppGraph = (app as GarsaRioApp).graph
    private val store: SuggestionsStore = graph.suggestionsStore
    internal val repo: YoutubeRepository = graph.youtubeRepo
    internal val supabase: SupabaseClient = graph.supabase
    private val history: DownloadHistoryStore = graph.downloadHistory
    internal val settings: SettingsStore = graph.settings
    private val resolver = SmartLinkResolver(repo)

    /**
     * This is internal so that code in the same module can write state, while the UI only sees the
     * read-only `state`.
     */
    internal val _state = MutableStateFlow(SuggestionsUiState())
    val state: StateFlow<SuggestionsUiState> = _state.asStateFlow()

    init {
        loadBookmarks()
        loadCommunity()
    }

    fun setTab(tab: SugTab) {
        _state.update { it.copy(tab = tab) }
        // Smart loading runs only when the list is empty and no load is in progress, so coming
        // back to the tab reuses earlier results. An earlier load that found nothing will start a
        // new one on every visit.
        if (tab == SugTab.SMART && _state.value.smartItems.isEmpty() && !_state.value.loadingSmart) {
            loadSmart()
        }
        // Watch history is reloaded each time this tab is selected.
        if (tab == SugTab.WATCH_HISTORY) {
            loadWatchHistory()
        }
    }

    // ═══ WATCH HISTORY (المشاهدة) ════════════════════════════════

    /** يحمّل سجلّ المشاهدة من التخزين إلى الـ state. */
    fun loadWatchHistory() {
        viewModelScope.launch {
            // Only the first emitted value is read, so later changes do not show until the next
            // call.
            val list = graph.settings.watchHistory.first()
            _state.update { it.copy(watchHistory = list) }
        }
    }

    /** يمسح سجلّ المشاهدة بالكامل. */
    fun clearWatchHistory() {
        viewModelScope.launch {
            graph.settings.clearWatchHistory()
            _state.update { it.copy(watchHistory = emptyList()) }
        }
    }

    // ═══ BOOKMARKS (العلامات المرجعية) ═══════════════════════════

    fun setAddUrl(text: String) { _state.update { it.copy(addUrlText = text) } }

    fun addBookmarkByUrl() {
        val url = _state.value.addUrlText.trim()
        // Blank input returns before `fetchingById` is set, so no spinner is left stuck on.
        if (url.isBlank()) return
        _state.update { it.copy(fetchingById = true) }
        viewModelScope.launch {
            // A null result clears the fetching flag and shows a failure toast instead of saving.
            val item = withContext(Dispatchers.IO) { AddBookmarkItemFetcher(this@SuggestionsViewModel, url)() }
            if (item == null) {
                _state.update { it.copy(fetchingById = false, statusToast = "تعذر جلب بيانات الرابط") }
                return@launch
            }
            // `isPlaylist` checks whether `list=` appears anywhere in the URL, so
            // `watch?v=abc&list=xyz` also counts as a playlist.
            val b = Bookmark(
                ytUrl           = url,
                title           = item.title,
                thumbnailUrl    = item.thumbnailUrl,
                channelName     = item.channelName,
                addedAt         = Instant.now().toString(),
                isPlaylist      = url.contains("list=")
            )
            store.add(b)
            _state.update {
                // The list is reloaded from the store instead of appended to, and the input field
                // is cleared.
                it.copy(fetchingById = false, addUrlText = "", bookmarks = store.loadAll(), statusToast = "✓ تم الحفظ")
            }
        }
    }

    fun addBookmarkFromItem(item: YtSearchItem) {
        val url = itemUrl(item)
        viewModelScope.launch {
            val b = Bookmark(
                ytUrl           = url,
                title           = item.title,
                thumbnailUrl    = item.thumbnailUrl,
                channelName     = item.channelName,
                addedAt         = Instant.now().toString(),
                isPlaylist      = item.itemType == ItemType.PLAYLIST
            )
            store.add(b)
            _state.update { it.copy(bookmarks = store.loadAll(), statusToast = "✓ تم الحفظ في المفضلة") }
            // The bookmarks are already refreshed on the line above, so on the BOOKMARKS tab this
            // starts a second reload in a separate coroutine.
            if (_state.value.tab == SugTab.BOOKMARKS) loadBookmarks()
        }
    }

    fun removeBookmark(ytUrl: String) {
        // The reload starts only after `remove` returns, because both calls run in order in this
        // coroutine.
        viewModelScope.launch { store.remove(ytUrl); loadBookmarks() }
    }

    private fun loadBookmarks() {
        viewModelScope.launch {
            _state.update { it.copy(bookmarks = store.loadAll()) }
        }
    }

    // ═══ SMART SUGGESTIONS ════════════════════════════════════════

    /**
     * الاقتراحات الذكية — تُبنى الاستعلامات من سجلّ التنزيل.
     * المراحل تُجرَّب بالتسلسل، وأول مرحلة تعطي استعلامات تُستخدم:
     *   1. مجلدات التنزيل (subFolder).
     *   2. عناوين التنزيلات.
     *   3. مجلدات سجلات التنزيل.
     *   4. عناوين سجلات التنزيل.
     * ثم يُبحث بكل استعلام ويُستبعد ما نزّله المستخدم سابقاً.
     */
    fun loadSmart() {
        viewModelScope.launch {
            // Old results are cleared, and the loading flag also stops `setTab` from starting a
            // second load at the same time.
            _state.update { it.copy(loadingSmart = true, smartItems = emptyList()) }
            val entries = history.loadAll()

            // المرحلة 1: استعلامات من مجلدات التنزيل الفعلية.
            val folderQueries = entries
                .filter { it.subFolder.isNotBlank() }
                .groupBy { it.subFolder }
                .entries
                .sortedWith(LoadSmartCountComparator1<Any>())
                .take(5)
                .mapNotNull { (folder, folderEntries) ->
                    val tokens = resolver.commonTokens(folderEntries)
                    // If the resolver finds at least two common tokens, they become the query, for
                    // example ["quran", "recitation"] → "quran recitation". Otherwise the folder
                    // name itself is used.
                    val q = if (tokens.size >= 2) tokens.joinToString(" ") else folder
                    // The query is kept only if its trimmed length is 3 or more and at least one
                    // token contains a letter. A folder named "123" is dropped.
                    q.takeIf {
                        it.trim().length >= 3 &&
                            TextSimilarity.tokens(q)
                                .any { tok -> tok.any { c -> c.isLetter() } }
                    }
                }
            // المرحلة 2: عناوين التنزيلات.
            val titleQueries = entries
                .take(10)
                .map { it.title.trim() }
                .filter { it.length >= 3 }
                .take(3)
            // The first phase that gives queries wins. Up to five folder queries are built, but
            // only three are used. The label is used only for logging.
            val (tierLabel, trends: List<String>) = when {
                folderQueries.isNotEmpty() -> "1-byFolder(${entries.size} entries)" to folderQueries.take(3)
                titleQueries.isNotEmpty() -> "2-byTitle(${entries.size} entries)" to titleQueries
                else -> {
                    // المرحلتان 3 و4: سجلات التنزيل — مجلداتها أولاً ثم عناوينها.
                    val records = withContext(Dispatchers.IO) { LoadSmartRecords(this@SuggestionsViewModel)() }
                    val byFolder = records
                        .filter { it.subFolder.isNotBlank() }
                        .groupBy { it.subFolder }
                        .entries.sortedWith(LoadSmartCountComparator2<Any>())
                        .take(3).map { it.key }
                    // Phase 3 uses the folder names directly, taking the first three groups in
                    // comparator order. Phase 4 takes non-blank titles from the first five
                    // records, up to three of them, and may still be empty.
                    if (byFolder.isNotEmpty())
                        "3-byRecordFolder(${records.size} records)" to byFolder
                    else
                        "4-byRecordTitle(${records.size} records)" to records.take(5)
                            .map { r -> r.title.trim() }.filter { it.isNotBlank() }.take(3)
                }
            }
            FileLog.i("Smart", "loadSmart: tier=$tierLabel queries=$trends")

            // With no queries the loading flag is cleared and an empty list is published, so the
            // tab stops loading.
            if (trends.isEmpty()) {
                FileLog.i("Smart", "loadSmart: لا توجد استعلامات — تاريخ التنزيل فارغ أو غير مناسب")
                _state.update { it.copy(loadingSmart = false, smartItems = emptyList()) }
                return@launch
            }

            // Only history entries supply the IDs to exclude; blank IDs are skipped so they cannot
            // match anything.
            val downloadedIds = entries.mapNotNull { it.videoId.takeIf { id -> id.isNotBlank() } }.toSet()
            val all = mutableListOf<YtSearchItem>()
            for (trend in trends) {
                // Queries run one after another, not in parallel. The log line shows at most eight
                // titles, each cut to 40 characters.
                val found = withContext(Dispatchers.IO) { LoadSmartFound(this@SuggestionsViewModel, trend)() }
                FileLog.i("Smart", "loadSmart: query=\"$trend\" → ${found.size} نتيجة: ${found.take(8).joinToString(" | ") { it.title.take(40) }}")
                // نُظهر فيديوهات لم ينزّلها المستخدم بعد — يُحذف ما نزّله سابقاً.
                all += found.filter { it.videoId !in downloadedIds }
            }
            // When duplicates appear, the first one is kept, so results from earlier queries come
            // first. For example, 50 distinct videos become 24.
            val distinct = all.distinctBy { it.videoId }.take(24)
            FileLog.i("Smart", "loadSmart: النتيجة النهائية ${distinct.size} عنصر: ${distinct.take(24).joinToString(" | ") { it.title.take(40) }}")
            _state.update { it.copy(loadingSmart = false, smartItems = distinct) }
        }
    }

    // ═══ COMMUNITY ════════════════════════════════════════════════

    internal suspend fun installIdFor(): String = settings.installId()

    fun loadCommunity() {
        viewModelScope.launch {
            _state.update { it.copy(loadingCommunity = true) }
            // The two fetches run in sequence, and `loadingCommunity` is cleared only after both
            // have returned.
            val list = withContext(Dispatchers.IO) { LoadCommunityList(this@SuggestionsViewModel)() }
            val mine = withContext(Dispatchers.IO) { LoadCommunityMine(this@SuggestionsViewModel)() }
            _state.update { it.copy(loadingCommunity = false, community = list, mySuggestionIds = mine) }
        }
    }

    /** يحذف اقتراحاً أرسله هذا المستخدم. */
    fun deleteMySuggestion(suggestion: CommunitySuggestion) {
        viewModelScope.launch {
            val ok = withContext(Dispatchers.IO) { DeleteMySuggestionOk(this@SuggestionsViewModel, suggestion)() }
            // On success the suggestion is removed from local state without fetching again, and
            // its id is dropped from `mySuggestionIds`.
            if (ok) {
                _state.update { st ->
                    st.copy(
                        community = st.community.filter { it.id != suggestion.id },
                        mySuggestionIds = st.mySuggestionIds - suggestion.id,
                        statusToast = "✓ حُذف الاقتراح"
                    )
                }
            } else {
                _state.update { it.copy(statusToast = "تعذّر حذف الاقتراح") }
            }
        }
    }

    /** يرسل العنصر للمجتمع. */
    fun submitToCommunity(item: YtSearchItem) {
        viewModelScope.launch {
            val installId = installIdFor()
            val url = itemUrl(item)
            FileLog.i("Community", "إرسال اقتراح: \"${item.title.take(40)}\"")
            // A null error means success. Any other value is shown in the toast after "خطأ:".
            val err = withContext(Dispatchers.IO) { submitToCommunityError(url, item, installId) }
            _state.update {
                it.copy(statusToast = if (err == null) "✓ أُرسل للمجتمع" else "خطأ: $err")
            }
            // The list is refetched only after a successful submit, so the new suggestion appears.
            if (err == null) loadCommunity()
        }
    }

    fun upvote(suggestion: CommunitySuggestion) {
        viewModelScope.launch {
            val ok = withContext(Dispatchers.IO) { upvoteSuggestionOk(suggestion) }
            // A failed upvote leaves state as it was and shows no toast.
            if (ok) loadCommunity()
        }
    }

    fun setCommunityUrl(text: String) { _state.update { it.copy(communityUrlText = text) } }

    /**
     * يرسل رابطاً مباشراً للمجتمع — يجلب بيانات الرابط أولاً (مثل قسم
     * العلامات المرجعية) ثم يرسل الاقتراح.
     */
    fun submitCommunityByUrl() {
        val url = _state.value.communityUrlText.trim()
        if (url.isBlank()) return
        // The flag is set before the coroutine starts and cleared on both the failure path and the
        // final update.
        _state.update { it.copy(fetchingCommunity = true) }
        viewModelScope.launch {
            val installId = installIdFor()
            val item = withContext(Dispatchers.IO) { submitCommunityByUrlItem(url) }
            if (item == null) {
                _state.update { it.copy(fetchingCommunity = false, statusToast = "تعذر جلب بيانات الرابط") }
                return@launch
            }
            // Submission happens only after link data has been fetched. The input is cleared even
            // when the submit returns an error.
            val err = withContext(Dispatchers.IO) { submitCommunityByUrlError(url, item, installId) }
            _state.update {
                it.copy(
                    fetchingCommunity = false, communityUrlText = "",
                    statusToast = if (err == null) "✓ أُرسل للمجتمع" else "خطأ: $err"
                )
            }
            if (err == null) loadCommunity()
        }
    }

    fun shareBookmarkToCommunity(bookmark: Bookmark) {
        viewModelScope.launch {
            val installId = installIdFor()
            // This call passes two arguments, so it goes to an overload that takes the install id,
            // not back into this function.
            shareBookmarkToCommunity(bookmark, installId)
        }
    }

    fun clearToast() { _state.update { it.copy(statusToast = null) } }

    // ═══ HELPERS ══════════════════════════════════════════════════

    internal fun itemUrl(item: YtSearchItem) = when (item.itemType) {
        ItemType.VIDEO    -> "https://www.youtube.com/watch?v=${item.videoId}"
        ItemType.CHANNEL  -> "https://www.youtube.com/channel/${item.videoId}"
        ItemType.PLAYLIST -> "https://www.youtube.com/playlist?list=${item.videoId}"
    }
}
