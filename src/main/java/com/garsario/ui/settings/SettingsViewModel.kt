/*
 * Backs the settings screen: it exposes stored preferences as StateFlows with write-through
 * setters, runs Google sign-in and trades the ID token for a Supabase session, and drives a form
 * for posting and editing community ads. Media uploads run as an app-wide background task, and the
 * result is persisted. A new instance of the view model therefore either restores the saved URL or
 * waits in its init block for a running upload to finish. Submitting validates and normalizes the
 * link, then posts a new ad with an optimistic list entry, or patches the ad being edited and
 * refetches the list. startEditAd must run before submitAd for the edit path to be taken.
 */
package com.garsario.ui.settings

import android.app.Application
import android.content.Context
import android.net.Uri
import android.util.Patterns
import android.webkit.MimeTypeMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garsario.AppGraph
import com.garsario.GarsaRioApp
import com.garsario.core.FileLog
import com.garsario.core.model.AdStats
import com.garsario.core.model.UserAd
import com.garsario.core.model.UserAdRequest
import com.garsario.data.repo.extractYoutubeVideoId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * Reads the graph by casting the Application, so it only works when the app's Application class is
 * GarsaRioApp.
 */
class SettingsViewModel(app: Application) : AndroidViewModel(app) {

    private val graph     = (app as GarsaRioApp).graph
    private val settings  = graph.settings
    private val supabase  = graph.supabase
    private val googleAuth = graph.googleAuth

    /**
     * Each preference flow is shared with WhileSubscribed(5000): upstream collection stops five
     * seconds after the last collector leaves. Until the stored value arrives, .value reports the
     * default given here, for example "LOCAL" for provider.
     */
    val provider          = settings.aiProvider.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "LOCAL")
    val apiKey            = settings.apiKey.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "")
    val presets           = settings.presets.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyMap())
    val analyticsEnabled  = settings.analyticsEnabled.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), true)
    val youtubeApiUrl     = settings.youtubeApiUrl.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "https://media-api.example")
    val adminServiceKey   = settings.adminServiceKey.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "")
    val adEmail           = settings.adEmail.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "")
    val downloadSpeedKbps = settings.downloadSpeedKbps.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)
    val concurrentDownloads = settings.concurrentDownloads.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 2)
    val appTheme          = settings.appTheme.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "system")
    val adFrequencyMultiplier = settings.adFrequencyMultiplier.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 1)
    val authSession       = settings.authSession.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    fun setProvider(name: String) = viewModelScope.launch { settings.setAiProvider(name) }
    fun setApiKey(key: String)   = viewModelScope.launch { settings.setApiKey(key) }
    fun deletePreset(name: String) = viewModelScope.launch { settings.deletePreset(name) }
    fun setAnalytics(on: Boolean) = viewModelScope.launch { settings.setAnalyticsEnabled(on) }
    fun setYoutubeApiUrl(url: String) = viewModelScope.launch { settings.setYoutubeApiUrl(url) }
    fun setAdminServiceKey(key: String) = viewModelScope.launch { settings.setAdminServiceKey(key) }
    /**
     * Persists the email asynchronously but updates the form at once, so the text field reflects
     * the typed value before the store write completes.
     */
    fun setAdEmail(email: String) {
        viewModelScope.launch { settings.setAdEmail(email) }
        _adForm.update { it.copy(email = email) }
    }
    fun setDownloadSpeedKbps(kbps: Int) = viewModelScope.launch { settings.setDownloadSpeedKbps(kbps) }
    fun setConcurrentDownloads(n: Int)  = viewModelScope.launch { settings.setConcurrentDownloads(n) }
    fun setAppTheme(theme: String)      = viewModelScope.launch { settings.setAppTheme(theme) }
    fun setAdFrequencyMultiplier(v: Int) = viewModelScope.launch { settings.setAdFrequencyMultiplier(v) }

    // ── Google Sign-In ────────────────────────────────────────────────────

    private val _googleSignInLoading = MutableStateFlow(false)
    val googleSignInLoading: StateFlow<Boolean> = _googleSignInLoading.asStateFlow()

    private val _googleSignInError = MutableStateFlow<String?>(null)
    val googleSignInError: StateFlow<String?> = _googleSignInError.asStateFlow()

    /**
     * Runs Google Sign-In and exchanges the ID token for a Supabase session.
     *
     * Requires an Activity context for the sign-in UI.
     */
    fun signInWithGoogle(activityContext: Context) {
        // The loading flag is set synchronously before launching, so a second tap during an
        // in-flight sign-in returns here instead of starting a parallel flow.
        if (_googleSignInLoading.value) return
        _googleSignInLoading.value = true
        _googleSignInError.value = null
        viewModelScope.launch {
            // Only the Google step is wrapped. Any failure, including the user dismissing the
            // sign-in UI, becomes a null result and takes the error branch below.
            val googleResult = runCatching {
                googleAuth.signIn(activityContext)
            }.onFailure { e ->
                FileLog.w("Auth", "تعذّر تسجيل الدخول بجوجل: ${e.message}")
            }.getOrNull()

            if (googleResult == null) {
                _googleSignInError.value = "تعذّر تسجيل الدخول بجوجل"
                _googleSignInLoading.value = false
                return@launch
            }

            // A null session means the token exchange did not produce a session; nothing is
            // persisted in that case.
            val session = supabase.signInWithGoogleIdToken(googleResult.idToken)
            if (session == null) {
                _googleSignInError.value =
                    "تعذّر إنشاء الجلسة — تأكد أن مزوّد جوجل مفعّل في Supabase"
            } else {
                // Fallback: if Supabase didn't return a display name, use what Google provided
                val sessionWithName = if (session.displayName.isBlank())
                    // Example: Supabase returns displayName "" and Google returns null, so the
                    // saved name stays "".
                    session.copy(displayName = googleResult.displayName ?: "")
                else session

                // Persist session
                settings.saveAuthSession(sessionWithName)
                // Pre-fill community ad email
                setAdEmailForm(session.email)
            }
            // Reached on both the success and the session-failure branch, so the loading flag is
            // cleared either way.
            _googleSignInLoading.value = false
        }
    }

    fun signOutGoogle(activityContext: Context) {
        viewModelScope.launch {
            // Uses the cached value of authSession. The server-side sign-out is skipped when that
            // value is null or its token is blank.
            authSession.value?.accessToken?.takeIf { it.isNotBlank() }?.let { token ->
                supabase.signOutSession(token)
            }
            // A failing Google sign-out is swallowed so that clearing the stored session below
            // still runs.
            runCatching { googleAuth.signOut(activityContext) }
            settings.clearAuthSession()
        }
    }

    // ── نشر إعلان ─────────────────────────────────────────────────────────

    private val _adForm = MutableStateFlow(AdPostForm())

    /**
     * Property initializers and init blocks run in declaration order. This block uses _adForm,
     * declared just above, but must not touch _myAds or _editingAd, which are only initialized
     * further down.
     */
    init {
        // Pre-fill email from the saved value
        viewModelScope.launch {
            // This waits for the first stored value, so the saved email is pre-filled once it is read.
            val saved = settings.adEmail.first()
            if (saved.isNotBlank()) _adForm.update { it.copy(email = saved) }
        }
        // Check if a media upload is already running
        val activeUpload = graph.backgroundTasks.value.any { it.notifId == AppGraph.BackgroundNotifIds.UPLOAD_MEDIA }
        if (activeUpload) {
            _adForm.update { it.copy(mediaUploadState = MediaUploadState.UPLOADING) }
            // Observe task completion → auto-restore URL
            viewModelScope.launch {
                // Suspends until a task list arrives with no upload task in it. By then
                // uploadMedia has saved its URL, or failed without saving one.
                graph.backgroundTasks.first { tasks -> tasks.none { it.notifId == AppGraph.BackgroundNotifIds.UPLOAD_MEDIA } }
                restoreLastMediaUpload()
            }
        } else {
            // Restore the last finished upload, if any
            viewModelScope.launch { restoreLastMediaUpload() }
        }
    }

    val adForm: StateFlow<AdPostForm> = _adForm.asStateFlow()

    private suspend fun restoreLastMediaUpload() {
        // The saved pair is (url, kind). With nothing saved, the state only becomes ERROR if this
        // instance marked an upload as running; an idle form is left untouched.
        val (url, kind) = settings.loadLastMediaUpload() ?: run {
            // Finished with no saved URL = error
            if (_adForm.value.mediaUploadState == MediaUploadState.UPLOADING)
                _adForm.update { it.copy(mediaUploadState = MediaUploadState.ERROR, mediaUploadError = "لم يتم العثور على نتيجة الرفع") }
            return
        }
        _adForm.update {
            // Any kind other than "video" or "audio" fills imageUrl, the same mapping uploadMedia
            // uses.
            when (kind) {
                "video" -> it.copy(videoUrl = url, mediaUploadState = MediaUploadState.DONE)
                "audio" -> it.copy(audioUrl = url, mediaUploadState = MediaUploadState.DONE)
                else    -> it.copy(imageUrl = url, mediaUploadState = MediaUploadState.DONE)
            }
        }
    }

    /**
     * Used after sign-in to copy the account email into the form and into stored settings.
     */
    fun setAdEmailForm(v: String) {
        _adForm.update { it.copy(email = v) }
        viewModelScope.launch { settings.setAdEmail(v) }
    }
    /**
     * Editing the title or the link clears the validation message that submitAd set for those
     * fields.
     */
    fun setAdTitle(v: String)    { _adForm.update { it.copy(title = v, statusMessage = null) } }
    fun setAdBody(v: String)     { _adForm.update { it.copy(body = v) } }
    fun setAdImageUrl(v: String) { _adForm.update { it.copy(imageUrl = v) } }
    fun setAdVideoUrl(v: String) { _adForm.update { it.copy(videoUrl = v) } }
    fun setAdAudioUrl(v: String) { _adForm.update { it.copy(audioUrl = v) } }
    fun setAdLinkUrl(v: String)  { _adForm.update { it.copy(linkUrl = v, statusMessage = null) } }
    fun setAdDisplayMode(mode: String) { _adForm.update { it.copy(displayMode = mode) } }

    /**
     * يرفع ملف وسائط الإعلان كمهمة خلفية إلى Supabase ويحدّث حالة الرفع في النموذج.
     */
    fun uploadMedia(context: Context, uri: Uri, kind: String) {
        // The block runs as a background task under the upload notification id. Form updates come
        // from that task, so they also reach a screen that is reopened later, through init.
        graph.runBackground("رفع الوسائط", AppGraph.BackgroundNotifIds.UPLOAD_MEDIA) {
            _adForm.update { it.copy(mediaUploadState = MediaUploadState.UPLOADING) }
            try {
                // نوع MIME والامتداد والبادئة الافتراضية حسب نوع الوسائط
                val (mime, ext, prefix) = when (kind) {
                    "video" -> Triple("video/mp4",  "mp4", "vid")
                    "audio" -> Triple("audio/mpeg", "mp3", "aud")
                    else    -> Triple("image/jpeg", "jpg", "img")
                }
                // The resolver's type takes precedence over the per-kind default. For example, a
                // PNG picked as "image" keeps "image/png".
                val detectedMime = context.contentResolver.getType(uri) ?: mime
                // The extension comes from the platform's MIME map for the type the resolver
                // reports. For example "audio/mpeg" gives "mp3". Unknown types fall back to the
                // subtype, and the default ext is used only when the subtype is empty.
                val detectedExt  = MimeTypeMap.getSingleton().getExtensionFromMimeType(detectedMime)
                    ?: detectedMime.substringAfter("/").ifBlank { ext }
                // Example: kind "video" with type "video/mp4" gives "vid_<random uuid>.mp4". The
                // UUID keeps names from colliding in storage.
                val filename = "${prefix}_${UUID.randomUUID()}.$detectedExt"
                // The file is streamed to the upload, not read into memory first.
                val input = context.contentResolver.openInputStream(uri)
                    ?: run {
                        FileLog.e("CommunityAd", "تعذّر قراءة الملف من $uri")
                        _adForm.update { it.copy(mediaUploadState = MediaUploadState.ERROR,
                            mediaUploadError = "تعذّر قراءة الملف من الجهاز") }
                        return@runBackground
                    }
                FileLog.i("CommunityAd", "رفع — $filename ($detectedMime)")
                // use closes the stream whether the upload returns, returns null or throws.
                val url = input.use { supabase.uploadAdMedia(it, filename, detectedMime) }
                    ?: run {
                        _adForm.update { it.copy(mediaUploadState = MediaUploadState.ERROR,
                            mediaUploadError = "فشل الرفع — تحقق من الـ Log وتأكد من إنشاء bucket اسمه \"ad-media\" في Supabase Storage") }
                        return@runBackground
                    }
                // حفظ الرابط ليُسترجع لاحقاً ثم التحديث في الواجهة
                settings.saveLastMediaUpload(url, kind)
                _adForm.update {
                    when (kind) {
                        "video" -> it.copy(videoUrl = url, mediaUploadState = MediaUploadState.DONE)
                        "audio" -> it.copy(audioUrl = url, mediaUploadState = MediaUploadState.DONE)
                        else    -> it.copy(imageUrl = url, mediaUploadState = MediaUploadState.DONE)
                    }
                }
            } catch (e: Exception) {
                // Exceptions thrown inside the block become an ERROR state with the exception
                // message instead of escaping the background task.
                FileLog.e("CommunityAd", "استثناء أثناء رفع الملف", e)
                _adForm.update { it.copy(mediaUploadState = MediaUploadState.ERROR,
                    mediaUploadError = e.message ?: "خطأ غير معروف") }
            }
        }
    }

    fun submitAd() {
        val form = _adForm.value
        // Validation runs synchronously before any coroutine starts, so rejected input never sets
        // the LOADING state.
        if (form.title.isNullOrBlank() || form.linkUrl.isNullOrBlank()) {
            _adForm.update { it.copy(statusMessage = "العنوان والرابط مطلوبان") }
            return
        }
        val normalizedLink = normalizeAdLink(form.linkUrl ?: "")
        if (normalizedLink == null) {
            _adForm.update { it.copy(statusMessage = "رابط الإعلان غير صالح — اكتبه هكذا مثلاً: example.com") }
            return
        }
        // Edit mode is decided by whether startEditAd set an ad and cancelEditAd or a successful
        // edit has not cleared it yet. The value is captured here, before the coroutine starts.
        val isEdit = _editingAd.value != null
        val editingId = _editingAd.value?.id

        var effectiveVideoUrl = form.videoUrl.orEmpty().trim()
        if (effectiveVideoUrl.isBlank()) {
            val isMaximize = form.displayMode == "fullscreen"
            // Example: displayMode "fullscreen", no image and a YouTube link. The link itself is
            // used as the video URL, and the ad is sent with no separate video.
            val linkIsYoutube = isMaximize && form.imageUrl.isNullOrBlank() && extractYoutubeVideoId(normalizedLink) != null
            if (linkIsYoutube) {
                effectiveVideoUrl = normalizedLink
            }
        }

        viewModelScope.launch {
            _adForm.update { it.copy(adState = AdPostState.LOADING, statusMessage = null) }
            val installId = settings.installId()
            if (!isEdit) {
                val titleLower = form.title?.trim()?.lowercase() ?: ""
                // Duplicate check for new ads only: the trimmed, lowercased title is compared with
                // the lowercased titles already in the local list; the server is not queried.
                val duplicateInCache = _myAds.value.any {
                    it.title.lowercase() == titleLower
                }
                if (duplicateInCache) {
                    _adForm.update { it.copy(adState = AdPostState.ERROR,
                        statusMessage = "هذا الإعلان موجود مسبقاً في قائمتك") }
                    return@launch
                }
                FileLog.i("CommunityAd", "إرسال إعلان — \"${form.title?.take(40)}\"")
                val req = UserAdRequest(
                    installId = installId,
                    email     = form.email?.trim() ?: "",
                    title     = form.title?.trim() ?: "",
                    body      = form.body?.trim() ?: "",
                    imageUrl  = form.imageUrl?.trim() ?: "",
                    videoUrl  = effectiveVideoUrl,
                    audioUrl  = form.audioUrl?.trim() ?: "",
                    linkUrl   = normalizedLink,
                    displayMode = form.displayMode
                )
                val result = supabase.postCommunityAd(req)
                if (result.error != null) {
                    _adForm.update { it.copy(adState = AdPostState.ERROR, statusMessage = result.error) }
                    return@launch
                }
                // When the server does not report an inserted id, the current time in milliseconds
                // serves as a temporary id. loadMyAds later recognizes such entries by their size.
                val tempId = result.insertedId ?: System.currentTimeMillis()
                val optimistic = UserAd(
                    id = tempId, installId = installId,
                    email = form.email?.trim() ?: "", title = form.title?.trim() ?: "",
                    body = form.body?.trim() ?: "", imageUrl = form.imageUrl?.trim() ?: "",
                    videoUrl = effectiveVideoUrl, audioUrl = form.audioUrl?.trim() ?: "",
                    linkUrl = normalizedLink, active = false, displayMode = form.displayMode
                )
                // The new ad goes to the front of the list and replaces any entry with the same
                // title, ignoring case.
                _myAds.update { list ->
                    listOf(optimistic) + list.filter { it.title.lowercase() != titleLower }
                }
                // The form is replaced wholesale with default values, and clearing the saved
                // upload keeps restoreLastMediaUpload from refilling the old media URL.
                _adForm.value = AdPostForm(adState = AdPostState.SUCCESS)
                settings.clearLastMediaUpload()
            } else {
                // The !! holds because isEdit was true when the id was captured.
                val patched = supabase.updateMyAd(
                    adId = editingId!!, installId = installId,
                    title = form.title?.trim() ?: "", body = form.body?.trim() ?: "",
                    linkUrl = normalizedLink, displayMode = form.displayMode,
                    imageUrl = form.imageUrl?.trim() ?: "",
                    videoUrl = effectiveVideoUrl,
                    audioUrl = form.audioUrl?.trim() ?: ""
                )
                // A false result leaves edit mode and the form contents as they were, so the user
                // can retry.
                if (!patched) {
                    _adForm.update { it.copy(adState = AdPostState.ERROR,
                        statusMessage = "فشل التعديل — تأكد من سياسة RLS") }
                    return@launch
                }
                _editingAd.value = null
                _adForm.value = AdPostForm(adState = AdPostState.SUCCESS)
                settings.clearLastMediaUpload()
                // After an edit the list is fetched the same way loadMyAds does it.
                runCatching { _myAds.value = fetchOwnAds(installId) }
            }
            // Refreshes the shared ads list for both paths. A failure here is ignored and does not
            // change the SUCCESS state.
            runCatching { graph.communityAds.value = supabase.fetchCommunityAds() }
        }
    }

    private fun normalizeAdLink(raw: String): String? {
        val trimmed = raw.trim()
        if (trimmed.isBlank()) return null
        val withScheme = if (!trimmed.startsWith("http://") && !trimmed.startsWith("https://")) {
            "https://$trimmed"
        } else trimmed
        return if (Patterns.WEB_URL.matcher(withScheme).matches()) withScheme else null
    }

    /**
     * Keeps any edit target, so it stays in edit mode unless cancelEditAd is used.
     */
    fun resetAdForm() { _adForm.value = AdPostForm() }
    /**
     * The list is written from several places: loadMyAds replaces it, submitAd prepends to it, and
     * deleteMyAd and toggleAdActive edit single entries.
     */
    private val _myAds         = MutableStateFlow<List<UserAd>>(emptyList())
    private val _myAdsLoading  = MutableStateFlow(false)
    private val _myAdsMsg      = MutableStateFlow<String?>(null)
    private val _editingAd     = MutableStateFlow<UserAd?>(null)
    /**
     * Stats keyed by ad id, rebuilt in full on every loadMyAds.
     */
    private val _adStats       = MutableStateFlow<Map<Long, AdStats>>(emptyMap())

    val myAds: StateFlow<List<UserAd>>          = _myAds.asStateFlow()
    val myAdsLoading: StateFlow<Boolean>        = _myAdsLoading.asStateFlow()
    val myAdsMsg: StateFlow<String?>            = _myAdsMsg.asStateFlow()
    val editingAd: StateFlow<UserAd?>           = _editingAd.asStateFlow()
    val adStats: StateFlow<Map<Long, AdStats>>  = _adStats.asStateFlow()

    /** The user's ads on the server: by the saved email when one is set, otherwise by [installId]. */
    private suspend fun fetchOwnAds(installId: String): List<UserAd> {
        // Reads the stored email, not the form field, so unsaved typing in the form does not
        // change which ads are fetched.
        val email = settings.adEmail.first()
        return if (email.isNotBlank()) supabase.fetchMyAdsByEmail(email) else supabase.fetchMyAds(installId)
    }

    /**
     * يجلب إعلانات المستخدم من Supabase مع الإحصائيات.
     * يستخدم email أولاً؛ يرجع إلى install_id إذا كان email فارغاً.
     */
    fun loadMyAds() {
        viewModelScope.launch {
            _myAdsLoading.value = true
            // Step 1: fetch from DB
            val fromDb = fetchOwnAds(settings.installId())
            // Step 2: keep optimistic entries (high ID, not yet active) that the server did not return
            val optimistic = _myAds.value.filter { it.id > 1_700_000_000_000L && !it.active }
            val preservedOptimistic = optimistic.filter { opt -> fromDb.none { db -> db.title == opt.title } }
            // Sorted by id descending, so temporary time-based ids sort above smaller server ids.
            val ads = (fromDb + preservedOptimistic).sortedByDescending { it.id }
            _myAds.value = ads
            val stats = mutableMapOf<Long, AdStats>()
            for (ad in ads) {
                // Stats are fetched one ad at a time under the key "cad_" plus the id, so three
                // ads mean three sequential requests.
                stats[ad.id] = supabase.fetchAdStats("cad_${ad.id}")
            }
            _adStats.value = stats
            _myAdsLoading.value = false
        }
    }

    /**
     * يُعبّئ نموذج التعديل ببيانات الإعلان المحدد (ويُبقي الإيميل الحالي إن كان إيميل الإعلان فارغاً).
     */
    fun startEditAd(ad: UserAd) {
        // Setting the edit target first is what routes the next submitAd to updateMyAd.
        _editingAd.value = ad
        val editEmail = ad.email.ifBlank { _adForm.value.email }
        // Upload and post states return to their defaults because a fresh form is built instead of
        // copying the current one.
        _adForm.value = AdPostForm(
            email = editEmail,
            title = ad.title, body = ad.body,
            imageUrl = ad.imageUrl, videoUrl = ad.videoUrl, audioUrl = ad.audioUrl,
            linkUrl = ad.linkUrl, displayMode = ad.displayMode
        )
    }

    /**
     * يُلغي وضع التعديل ويُفرغ النموذج.
     */
    fun cancelEditAd() {
        _editingAd.value = null
        resetAdForm()
    }

    /**
     * يحذف إعلاناً من إعلانات المستخدم ويزيله من القائمة عند النجاح.
     */
    fun deleteMyAd(ad: UserAd) {
        // The delete is keyed by both the ad id and the install id.
        viewModelScope.launch {
            val installId = settings.installId()
            val ok = supabase.deleteMyAd(ad.id, installId)
            if (ok) {
                // The stats map is not pruned, so the deleted ad's entry stays until the next
                // loadMyAds.
                _myAds.value = _myAds.value.filter { it.id != ad.id }
                _myAdsMsg.value = "✓ تم الحذف"
            } else {
                _myAdsMsg.value = "فشل الحذف — قد يحتاج الحساب لإذن الحذف في Supabase"
            }
        }
    }

    /** Pauses or resumes one of my ads; switching an ad's state needs the admin key typed above. */
    fun toggleAdActive(ad: UserAd) {
        viewModelScope.launch {
            // The new state is computed from the ad passed in, not from the current list entry.
            // The list is flipped only when setAdActive does not throw, and its return value is
            // not checked.
            runCatching { supabase.setAdActive(ad.id, !ad.active, settings.adminServiceKey.first()) }
                .onSuccess { _myAds.update { list -> list.map { if (it.id == ad.id) it.copy(active = !ad.active) else it } } }
                .onFailure { _myAdsMsg.value = it.message }
        }
    }

    /**
     * يمسح رسالة الحالة بعد عرضها.
     */
    fun clearMyAdsMsg() { _myAdsMsg.value = null }
}
