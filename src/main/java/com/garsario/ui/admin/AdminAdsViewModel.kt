/*
 * Backs the admin screen. Each tab's data (ads, suggestions, bug reports, apps, the selected app's
 * remote config and dashboard stats) is held in a private MutableStateFlow and exposed read-only.
 * Every operation launches in viewModelScope, reads the admin service key once from settings,
 * calls the supabase client from the app graph, then patches the local lists in place rather than
 * reloading them. Results and errors are reported through the single shared message flow. Loaders
 * stop early on a blank key, while mutating calls pass the key on unchecked. After ad changes, the
 * shared graph.communityAds is fetched again so other screens see the new state. The trailing
 * helpers convert between epoch milliseconds and UTC ISO-8601 text for ad schedules.
 */
package com.garsario.ui.admin

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garsario.AppGraph
import com.garsario.GarsaRioApp
import com.garsario.core.model.AdminDashboardStats
import com.garsario.core.model.AdsApp
import com.garsario.core.model.CommunitySuggestion
import com.garsario.core.model.UserAd
import com.garsario.core.model.toUserAds
import com.garsario.core.remote.AppRemoteConfig
import com.garsario.core.remote.SupabaseClient
import com.garsario.data.repo.extractYoutubeVideoId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AdminAdsViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The cast throws ClassCastException when the ViewModel is built if the Application is not a
     * GarsaRioApp.
     */
    private val graph: AppGraph = (app as GarsaRioApp).graph
    private val supabase = graph.supabase

    private val _ads = MutableStateFlow<List<UserAd>>(emptyList())
    val ads: StateFlow<List<UserAd>> = _ads.asStateFlow()

    private val _suggestions = MutableStateFlow<List<CommunitySuggestion>>(emptyList())
    val suggestions: StateFlow<List<CommunitySuggestion>> = _suggestions.asStateFlow()

    private val _bugReports = MutableStateFlow<List<SupabaseClient.BugReport>>(emptyList())
    val bugReports: StateFlow<List<SupabaseClient.BugReport>> = _bugReports.asStateFlow()

    private val _apps = MutableStateFlow<List<AdsApp>>(emptyList())
    val apps: StateFlow<List<AdsApp>> = _apps.asStateFlow()

    /**
     * Filled only by refresh(), right after the ads list, from fetchAdReportCounts. Keys are
     * whatever that call returns.
     */
    private val _reportCounts = MutableStateFlow<Map<String, Int>>(emptyMap())
    val reportCounts: StateFlow<Map<String, Int>> = _reportCounts.asStateFlow()

    /**
     * Stays null until refreshApps auto-selects an app or selectApp is called. While it is null,
     * loadAppConfig and saveAppConfig return without doing anything.
     */
    private val _selectedAppId = MutableStateFlow<Long?>(null)
    val selectedAppId: StateFlow<Long?> = _selectedAppId.asStateFlow()

    /**
     * selectApp sets this back to null, so the screen never shows the previous app's config while
     * the new one loads.
     */
    private val _appConfig = MutableStateFlow<AppRemoteConfig?>(null)
    val appConfig: StateFlow<AppRemoteConfig?> = _appConfig.asStateFlow()

    /**
     * Kept separate from isLoading and set only by saveAppConfig. A save can then be shown as in
     * progress while a load runs.
     */
    private val _configSaving = MutableStateFlow(false)
    val configSaving: StateFlow<Boolean> = _configSaving.asStateFlow()

    private val _stats = MutableStateFlow<AdminDashboardStats?>(null)
    val stats: StateFlow<AdminDashboardStats?> = _stats.asStateFlow()

    private val _mediaUploading = MutableStateFlow(false)
    val mediaUploading: StateFlow<Boolean> = _mediaUploading.asStateFlow()

    private val _tab = MutableStateFlow(AdminTab.ADS)
    val tab: StateFlow<AdminTab> = _tab.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    /**
     * Data loads lazily: a tab fetches only when its data is still empty or null, so returning to
     * a tab does not reload it. The three ad tabs share one list. A tab whose fetch came back
     * empty fetches again each time it is selected.
     */
    fun setTab(t: AdminTab) {
        _tab.value = t
        when (t) {
            AdminTab.ADS, AdminTab.PENDING, AdminTab.REPORTED ->
                if (_ads.value.isEmpty()) refresh()
            AdminTab.SUGGESTIONS ->
                if (_suggestions.value.isEmpty()) refreshSuggestions()
            AdminTab.BUG_REPORTS ->
                if (_bugReports.value.isEmpty()) refreshBugReports()
            AdminTab.APPS ->
                if (_apps.value.isEmpty()) refreshApps()
            // With no apps loaded, refreshApps runs, and its first-time selection calls selectApp
            // and then loadAppConfig. The config therefore arrives through that chain. Calling
            // loadAppConfig directly would return at once because no app is selected yet.
            AdminTab.CONFIG -> {
                if (_apps.value.isEmpty()) refreshApps()
                else if (_appConfig.value == null) loadAppConfig()
            }
            AdminTab.STATS ->
                if (_stats.value == null) loadStats()
        }
    }

    fun refreshApps() {
        viewModelScope.launch {
            // first() takes the current key once and does not keep collecting. A blank key posts
            // the message and returns before isLoading is set, so no spinner is left running.
            val key = graph.settings.adminServiceKey.first()
            if (key.isBlank()) {
                _message.value = "أدخل مفتاح الخدمة في الإعدادات أولاً"
                return@launch
            }
            _isLoading.value = true
            _apps.value = supabase.fetchApps(key)
            _isLoading.value = false
            // An existing selection is never overridden on refresh. The first time, an app named
            // "GarsaRio" is preferred, then the first in the list. An empty list selects nothing.
            if (_selectedAppId.value == null) {
                val preferred = _apps.value.firstOrNull { it.name == "GarsaRio" }
                    ?: _apps.value.firstOrNull()
                if (preferred != null) selectApp(preferred.id)
            }
        }
    }

    /**
     * A blank name is dropped before any coroutine starts, and the name is trimmed before it is
     * sent. After a successful create, refreshApps reloads the list and keeps the current
     * selection.
     */
    fun createApp(name: String) {
        if (name.isBlank()) return
        viewModelScope.launch {
            val key = graph.settings.adminServiceKey.first()
            val ok = supabase.createApp(name.trim(), key)
            if (ok) {
                _message.value = "✓ تمت إضافة التطبيق"
                refreshApps()
            } else {
                _message.value = "فشل إضافة التطبيق"
            }
        }
    }

    /**
     * The order of these steps matters. loadAppConfig reads _selectedAppId, so the id must be
     * written first, and the old config is cleared before the new fetch starts.
     */
    fun selectApp(appId: Long) {
        _selectedAppId.value = appId
        _appConfig.value = null
        loadAppConfig()
    }

    fun loadAppConfig() {
        val appId = _selectedAppId.value ?: return
        viewModelScope.launch {
            val key = graph.settings.adminServiceKey.first()
            if (key.isBlank()) {
                _message.value = "أدخل مفتاح الخدمة في الإعدادات أولاً"
                return@launch
            }
            _isLoading.value = true
            val cfg = supabase.fetchAppConfigAdmin(appId, key)
            // Drops stale results. For example, the user selects app 1 and then app 2 while app
            // 1's fetch is still running. When app 1's config arrives, appId is 1 but the
            // selection is 2, so it is discarded.
            if (_selectedAppId.value == appId) _appConfig.value = cfg
            _isLoading.value = false
        }
    }

    /**
     * The app id is captured when the call is made. On success, the stored config is the one
     * passed in with adConfig replaced by adConfigJson, so local state matches what was sent
     * without a refetch. On failure the current config is left as it was.
     */
    fun saveAppConfig(config: AppRemoteConfig, adConfigJson: String) {
        val appId = _selectedAppId.value ?: return
        viewModelScope.launch {
            _configSaving.value = true
            val key = graph.settings.adminServiceKey.first()
            val ok = supabase.updateAppConfigAdmin(appId, config, adConfigJson, key)
            _message.value = if (ok) "✓ تم حفظ الإعدادات" else "فشل الحفظ"
            if (ok) _appConfig.value = config.copy(adConfig = adConfigJson)
            _configSaving.value = false
        }
    }

    fun uploadConfigMedia(uri: Uri, onResult: (String?) -> Unit) {
        viewModelScope.launch {
            _mediaUploading.value = true
            val ctx = getApplication<Application>()
            val input = withContext(Dispatchers.IO) {
                // Any failure to open the stream, or a null stream, gives null. The caller then
                // gets onResult(null) and nothing is uploaded; a failed read fails the upload.
                runCatching { ctx.contentResolver.openInputStream(uri) }.getOrNull()
            }
            // The MIME type falls back to image/jpeg when the resolver cannot tell. The extension
            // is the text after the last slash, so "video/mp4" gives the file name
            // "config_media.mp4". A type with no slash is used whole, and "bin" is used only when
            // nothing follows the slash.
            val mime = ctx.contentResolver.getType(uri) ?: "image/jpeg"
            val ext = mime.substringAfterLast('/').ifBlank { "bin" }
            if (input == null) {
                _mediaUploading.value = false
                onResult(null)
                return@launch
            }
            // use closes the stream after the upload returns or throws. onResult receives whatever
            // uploadAdMedia returns, which can be null.
            val url = input.use { supabase.uploadAdMedia(it, "config_media.$ext", mime) }
            _mediaUploading.value = false
            onResult(url)
        }
    }

    /**
     * Only setTab calls this, and only while stats are still null. Each call replaces the stats
     * with a fresh fetch.
     */
    fun loadStats() {
        viewModelScope.launch {
            val key = graph.settings.adminServiceKey.first()
            if (key.isBlank()) {
                _message.value = "أدخل مفتاح الخدمة في الإعدادات أولاً"
                return@launch
            }
            _isLoading.value = true
            _stats.value = supabase.fetchAdminStats(key)
            _isLoading.value = false
        }
    }

    fun refreshSuggestions() {
        viewModelScope.launch {
            val key = graph.settings.adminServiceKey.first()
            if (key.isBlank()) {
                _message.value = "أدخل مفتاح الخدمة في الإعدادات أولاً"
                return@launch
            }
            _isLoading.value = true
            // The old message is cleared before fetching, so an earlier status is not shown over
            // the new list.
            _message.value = null
            _suggestions.value = supabase.fetchAllSuggestionsAdmin(key)
            _isLoading.value = false
        }
    }

    fun deleteSuggestion(s: CommunitySuggestion) {
        viewModelScope.launch {
            val key = graph.settings.adminServiceKey.first()
            val ok = supabase.deleteSuggestion(s.id, key)
            if (ok) {
                _suggestions.value = _suggestions.value.filter { it.id != s.id }
                _message.value = "✓ تم حذف الاقتراح"
            } else {
                _message.value = "فشل الحذف"
            }
        }
    }

    /**
     * The local list is patched only after the server accepts the change. graph.communityAds is
     * then rebuilt from the community ads plus the active suggestions converted by toUserAds, so
     * the new display mode reaches the shared feed. A failure in that refetch is swallowed, and
     * the success message is still shown.
     */
    fun setSuggestionDisplayMode(s: CommunitySuggestion, mode: String) {
        viewModelScope.launch {
            val key = graph.settings.adminServiceKey.first()
            val ok = supabase.updateSuggestionDisplayMode(s.id, mode, key)
            if (ok) {
                _suggestions.value = _suggestions.value.map {
                    if (it.id == s.id) it.copy(displayMode = mode) else it
                }
                runCatching {
                    graph.communityAds.value =
                        supabase.fetchCommunityAds() +
                            supabase.fetchActiveSuggestionsAsAds().toUserAds()
                }
                _message.value = "✓ تم تحديث طريقة العرض"
            } else {
                _message.value = "فشل التحديث"
            }
        }
    }

    /**
     * Loads all ads first and then the report counts. An empty result sets a diagnostic message,
     * but the counts are still fetched, and isLoading clears only after both calls finish.
     */
    fun refresh() {
        viewModelScope.launch {
            val key = graph.settings.adminServiceKey.first()
            if (key.isBlank()) {
                _message.value = "أدخل مفتاح الخدمة في الإعدادات أولاً"
                return@launch
            }
            _isLoading.value = true
            _message.value = null
            val loaded = supabase.fetchAllAdsAdmin(key)
            _ads.value = loaded
            if (loaded.isEmpty()) {
                _message.value = "لا توجد إعلانات — راجع «سجل التشخيص» لمعرفة السبب " +
                    "(مفتاح غير صحيح / RLS / لا توجد إعلانات فعلاً)"
            }
            _reportCounts.value = supabase.fetchAdReportCounts(key)
            _isLoading.value = false
        }
    }

    /**
     * The new state comes from the ad passed in, not from the current list: an ad that was active
     * is sent as inactive, and the same flipped value is written locally. These ad calls signal
     * failure by throwing, and the exception message is appended to the error text.
     */
    fun toggleActive(ad: UserAd) {
        viewModelScope.launch {
            val key = graph.settings.adminServiceKey.first()
            runCatching { supabase.setAdActive(ad.id, !ad.active, key) }
                .onSuccess {
                    _ads.value = _ads.value.map { if (it.id == ad.id) it.copy(active = !ad.active) else it }
                    // A failure here is swallowed by runCatching, so a failed refresh of the
                    // shared feed does not undo the local change or show an error.
                    runCatching { graph.communityAds.value = supabase.fetchCommunityAds() }
                }
                .onFailure { _message.value = "فشل تحديث الحالة: ${it.message}" }
        }
    }

    fun deleteAd(ad: UserAd) {
        viewModelScope.launch {
            val key = graph.settings.adminServiceKey.first()
            runCatching { supabase.deleteAd(ad.id, key) }
                .onSuccess {
                    _ads.value = _ads.value.filter { it.id != ad.id }
                    runCatching { graph.communityAds.value = supabase.fetchCommunityAds() }
                    _message.value = "✓ تم حذف الإعلان"
                }
                .onFailure { _message.value = "فشل الحذف: ${it.message}" }
        }
    }

    /**
     * audioUrl and intervalMinutes default to the ad's current values, so callers that leave them
     * out send those values back unchanged.
     */
    fun updateSchedule(
        ad: UserAd,
        startMillis: Long?,
        endMillis: Long?,
        adminNote: String,
        displayMode: String,
        audioUrl: String = ad.audioUrl,
        intervalMinutes: Int? = ad.intervalMinutes,
    ) {
        viewModelScope.launch {
            val key = graph.settings.adminServiceKey.first()
            // A null start or end is passed on as null. Otherwise the value is sent as UTC ISO
            // text from toIso.
            val startIso = startMillis?.let { it.toIso() }
            val endIso = endMillis?.let { it.toIso() }
            // A non-blank videoUrl is always sent back as it is. When it is blank, linkUrl is used
            // only if the mode is "fullscreen", the ad has no image and extractYoutubeVideoId
            // finds an id in the link. In any other case the value is null. For example, with a
            // blank video, a blank image and a YouTube link: mode "fullscreen" gives the link,
            // while any other mode gives null.
            val backfillVideo =
                ad.videoUrl.ifBlank {
                    if (displayMode == "fullscreen" &&
                        ad.imageUrl.isBlank() &&
                        extractYoutubeVideoId(ad.linkUrl) != null
                    ) {
                        ad.linkUrl
                    } else {
                        ""
                    }
                }.takeIf { it.isNotBlank() }
            runCatching {
                supabase.updateAdSchedule(
                    ad.id,
                    startIso,
                    endIso,
                    adminNote,
                    displayMode,
                    key,
                    audioUrl,
                    intervalMinutes,
                    backfillVideo,
                )
            }
                .onSuccess {
                    // The local list is patched with the same values that were sent instead of
                    // being reloaded. showStart and showEnd hold the ISO strings from toIso, not the
                    // millisecond inputs.
                    _ads.value = _ads.value.map {
                        if (it.id == ad.id) {
                            it.copy(
                                videoUrl = backfillVideo ?: it.videoUrl,
                                audioUrl = audioUrl,
                                showStart = startIso,
                                showEnd = endIso,
                                adminNote = adminNote,
                                displayMode = displayMode,
                                intervalMinutes = intervalMinutes,
                            )
                        } else {
                            it
                        }
                    }
                    runCatching { graph.communityAds.value = supabase.fetchCommunityAds() }
                    _message.value = "✓ تم الحفظ"
                }
                .onFailure { _message.value = "فشل حفظ التغييرات: ${it.message}" }
        }
    }

    /**
     * Unlike toggleActive, this always sends true, whatever the ad's current state, so approving
     * an ad that is already active just sends the same value again.
     */
    fun approveAd(ad: UserAd) {
        viewModelScope.launch {
            val key = graph.settings.adminServiceKey.first()
            runCatching { supabase.setAdActive(ad.id, true, key) }
                .onSuccess {
                    _ads.value = _ads.value.map { if (it.id == ad.id) it.copy(active = true) else it }
                    runCatching { graph.communityAds.value = supabase.fetchCommunityAds() }
                    _message.value = "✓ تمت الموافقة على الإعلان"
                }
                .onFailure { _message.value = "فشل الموافقة: ${it.message}" }
        }
    }

    fun rejectAd(ad: UserAd) {
        viewModelScope.launch {
            val key = graph.settings.adminServiceKey.first()
            runCatching { supabase.setAdActive(ad.id, false, key) }
                .onSuccess {
                    // Like approve, toggle and delete, reject refetches graph.communityAds after
                    // the server change succeeds.
                    _ads.value = _ads.value.map { if (it.id == ad.id) it.copy(active = false) else it }
                    runCatching { graph.communityAds.value = supabase.fetchCommunityAds() }
                    _message.value = "✓ تم رفض الإعلان"
                }
                .onFailure { _message.value = "فشل الرفض: ${it.message}" }
        }
    }

    /**
     * Calls clearAdReports on the server. On success, only the local list and the message change.
     */
    fun clearAdReports(ad: UserAd) {
        viewModelScope.launch {
            val key = graph.settings.adminServiceKey.first()
            runCatching { supabase.clearAdReports(ad.id, key) }
                .onSuccess {
                    _ads.value = _ads.value.map {
                        // After reports are cleared, the local copy is marked both active and
                        // reportsReviewed, matching the message that says future reports will be
                        // ignored.
                        if (it.id == ad.id) it.copy(active = true, reportsReviewed = true) else it
                    }
                    _message.value = "✓ تم استعادة الإعلان — البلاغات المستقبلية ستُتجاهل"
                }
                .onFailure { _message.value = "فشل مسح البلاغات: ${it.message}" }
        }
    }

    // ── Bug Reports ─────────────────────────────────────────────────────────────

    fun refreshBugReports() {
        // Follows the same blank-key check as the other loaders. Unlike them, this fetch is
        // wrapped in runCatching.
        viewModelScope.launch {
            val key = graph.settings.adminServiceKey.first()
            if (key.isBlank()) {
                _message.value = "أدخل مفتاح الخدمة في الإعدادات أولاً"
                return@launch
            }
            _isLoading.value = true
            _message.value = null
            // On failure the previous list is kept and the error text is shown. isLoading is reset
            // after both outcomes because that line runs after the chain.
            runCatching { supabase.fetchBugReports(key) }
                .onSuccess {
                    _bugReports.value = it
                    if (it.isEmpty()) _message.value = "لا توجد تقارير أخطاء بعد"
                }
                .onFailure { _message.value = "فشل جلب التقارير: ${it.message}" }
            _isLoading.value = false
        }
    }

    /**
     * The key comes first in this call's argument order, unlike the ad calls. Success only patches
     * the matching report's status locally and posts no message.
     */
    fun updateBugReportStatus(report: SupabaseClient.BugReport, status: String) {
        viewModelScope.launch {
            val key = graph.settings.adminServiceKey.first()
            val ok = supabase.updateBugReportStatus(key, report.id, status)
            if (ok) {
                _bugReports.value = _bugReports.value.map {
                    if (it.id == report.id) it.copy(status = status) else it
                }
            } else {
                _message.value = "فشل تحديث حالة التقرير — تحقّق من صلاحيات المفتاح"
            }
        }
    }

    fun deleteBugReport(report: SupabaseClient.BugReport) {
        viewModelScope.launch {
            val key = graph.settings.adminServiceKey.first()
            val ok = supabase.deleteBugReport(key, report.id)
            if (ok) {
                _bugReports.value = _bugReports.value.filter { it.id != report.id }
                _message.value = "✓ تم حذف التقرير"
            } else {
                _message.value = "فشل حذف التقرير — تحقّق من صلاحيات المفتاح"
            }
        }
    }

    /**
     * The local list is emptied only after the server confirms the delete. On failure the current
     * list stays as it is.
     */
    fun deleteAllBugReports() {
        viewModelScope.launch {
            val key = graph.settings.adminServiceKey.first()
            val ok = supabase.deleteAllBugReports(key)
            if (ok) {
                _bugReports.value = emptyList()
                _message.value = "✓ تم حذف جميع التقارير"
            } else {
                _message.value = "فشل حذف التقارير — تحقّق من صلاحيات المفتاح"
            }
        }
    }

    /**
     * Resets the shared message flow to null.
     */
    fun clearMessage() { _message.value = null }
}

/**
 * Always renders in UTC with a "Z" suffix. OffsetDateTime.toString leaves out a zero seconds field
 * and shows fractions only when present, so 0 ends in "T00:00Z" and 1500 ends in "T00:00:01.500Z".
 */
internal fun Long.toIso(): String =
    java.time.Instant.ofEpochMilli(this).atOffset(java.time.ZoneOffset.UTC).toString()

/** يحوّل ISO-8601 (مثل "2026-06-30T00:00:00+00:00") إلى ملي ثانية، أو null عند الفشل. */
internal fun String.toEpochMillis(): Long? =
    runCatching {
        // The parse needs an offset. toIso output round-trips because it ends in "Z", but text
        // without an offset, or a blank string, throws inside runCatching and gives null.
        java.time.OffsetDateTime.parse(this).toInstant().toEpochMilli()
    }.getOrNull()

/**
 * Uses the UTC calendar day, not the device's zone, so times near midnight can show a different
 * day than local time. Month and day are padded to two digits.
 */
internal fun Long.toShortDate(): String {
    val dt = java.time.Instant.ofEpochMilli(this).atOffset(java.time.ZoneOffset.UTC)
    return "%d-%02d-%02d".format(dt.year, dt.monthValue, dt.dayOfMonth)
}
