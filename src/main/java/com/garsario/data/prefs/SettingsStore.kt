package com.garsario.data.prefs

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.garsario.core.model.AuthSession
import com.garsario.core.model.CompletedItem
import com.garsario.core.model.DownloadRecord
import com.garsario.core.model.WatchHistoryEntry
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json

class SettingsStore(private val context: Context) {

    private val recentKey = stringPreferencesKey("recent_folders")
    /**
     * Folders are kept as one newline-joined string, so an entry must not contain '\n'. Blank
     * pieces are dropped on read.
     */
    val recentFolders: Flow<List<String>> = context.dataStore.data.map { prefs ->
        prefs[recentKey]?.split('\n')?.filter { it.isNotBlank() } ?: emptyList()
    }

    suspend fun addRecentFolder(uri: String) {
        context.dataStore.edit { prefs ->
            val current = prefs[recentKey]?.split('\n')?.filter { it.isNotBlank() } ?: emptyList()
            // The new entry goes first, and distinct() keeps the first copy, so re-adding a folder
            // moves it to the front. The list is capped at 8: with 8 stored, adding a new one
            // drops the oldest.
            val next = (listOf(uri) + current).distinct().take(8)
            prefs[recentKey] = next.joinToString("\n")
        }
    }
    private val providerKey = stringPreferencesKey("ai_provider")
    private val apiKeyKey = stringPreferencesKey("ai_api_key")

    val aiProvider: Flow<String?> = context.dataStore.data.map { it[providerKey] }
    val apiKey: Flow<String?> = context.dataStore.data.map { it[apiKeyKey] }

    private val presetsKey = stringPreferencesKey("presets")
    val presets: Flow<Map<String, String>> = context.dataStore.data.map { prefs ->
        val raw = prefs[presetsKey] ?: return@map mutableMapOf<String, String>()
        // Lines without '=' are skipped. limit = 2 splits only at the first '=', so "a=b=c" gives
        // "a" to "b=c". With duplicate names, associate keeps the last one.
        raw.split('\n').filter { it.contains('=') }.associate {
            val parts = it.split('=', limit = 2)
            parts[0] to parts[1]
        }
    }

    private val installIdKey = stringPreferencesKey("install_id")
    private val analyticsKey = booleanPreferencesKey("analytics_enabled")
    private val privacyKey = booleanPreferencesKey("privacy_accepted")

    val analyticsEnabled: Flow<Boolean> = context.dataStore.data.map {
        // Analytics reads as enabled until false is stored. Privacy acceptance reads as false
        // until set.
        it[analyticsKey] ?: true
    }
    val privacyAccepted: Flow<Boolean> = context.dataStore.data.map {
        it[privacyKey] ?: false
    }

    // Ad frequency
    private val adOpCountKey = intPreferencesKey("ad_op_count")
    private val adLastShownKey = intPreferencesKey("ad_last_shown")
    val adOpCount: Flow<Int> = context.dataStore.data.map { it[adOpCountKey] ?: 0 }
    val adLastShown:  Flow<Int> = context.dataStore.data.map { it[adLastShownKey] ?: 0 }

    private val adLastShownEndKey = intPreferencesKey("ad_last_shown_end")
    /**
     * An unset value reads as -1, unlike the other ad counters, which read as 0.
     */
    val adLastShownEnd: Flow<Int> = context.dataStore.data.map { it[adLastShownEndKey] ?: -1 }

    // Round-robin ad rotation
    private val adRotationKey = intPreferencesKey("ad_rotation")
    val adRotation: Flow<Int> = context.dataStore.data.map { it[adRotationKey] ?: 0 }

    private val adDoneCountKey = intPreferencesKey("ad_done_count")
    val adDoneCount: Flow<Int> = context.dataStore.data.map { it[adDoneCountKey] ?: 0 }

    // Timestamp of last ad show (ms epoch)
    private val adLastShownAtMsKey = longPreferencesKey("ad_last_shown_at_ms")
    val adLastShownAtMs: Flow<Long> = context.dataStore.data.map { it[adLastShownAtMsKey] ?: 0L }

    // Ad frequency multiplier
    private val adFrequencyMultiplierKey = intPreferencesKey("ad_frequency_multiplier")
    /**
     * An unset value reads as 1.
     */
    val adFrequencyMultiplier: Flow<Int> = context.dataStore.data.map { it[adFrequencyMultiplierKey] ?: 1 }

    // YouTube search history — JSON array of search queries
    private val ytSearchHistoryKey = stringPreferencesKey("yt_search_history")
    /**
     * A missing or malformed value reads as an empty list rather than an error. The JSON-backed
     * flows below follow the same rule.
     */
    val ytSearchHistory: Flow<List<String>> = context.dataStore.data.map { prefs ->
        try { Json.decodeFromString<List<String>>(prefs[ytSearchHistoryKey] ?: "[]") }
        catch (_: Exception) { emptyList() }
    }

    companion object {
        const val DEFAULT_YOUTUBE_API_URL = "https://mp3.media-host.example"
    }

    private val youtubeApiUrlKey = stringPreferencesKey("youtube_api_url")
    /**
     * Falls back to DEFAULT_YOUTUBE_API_URL until a value is stored.
     */
    val youtubeApiUrl: Flow<String> = context.dataStore.data
        .map { prefs -> prefs[youtubeApiUrlKey] ?: DEFAULT_YOUTUBE_API_URL }

    private val legacyAdminServiceKeyKey = stringPreferencesKey("admin_service_key")
    private val encryptedPrefs by lazy {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        // Key names use AES256-SIV, which is deterministic, so the same name always maps to the
        // same stored entry. Values use AES256-GCM.
        EncryptedSharedPreferences.create(
            context,
            "secure_settings",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }
    /**
     * This initializer runs during construction and reads encryptedPrefs, so the lazy block runs
     * then too. Key creation and file setup happen on whatever thread builds this store. A missing
     * value reads as "".
     */
    private val _adminServiceKey = MutableStateFlow(
        encryptedPrefs.getString("admin_service_key", "") ?: ""
    )
    private val adminServiceKey: Flow<String> = _adminServiceKey

    // Authentication session, serialized JSON inside EncryptedSharedPreferences
    private val authSessionJson = Json { ignoreUnknownKeys = true }
    private val _authSession = MutableStateFlow<AuthSession?>(run {
        val raw = encryptedPrefs.getString("auth_session", null)
        if (raw != null) {
            // Unparseable session JSON gives null, the same as no session. Extra fields are
            // ignored, so JSON with fields AuthSession lacks still decodes.
            runCatching { authSessionJson.decodeFromString(AuthSession.serializer(), raw) }.getOrNull()
        } else null
    })
    private val authSession: Flow<AuthSession?> = _authSession

    private val adEmailKey = stringPreferencesKey("ad_email")
    private val adEmail: Flow<String?> = context.dataStore.data.map { it[adEmailKey] }

    private val lastMediaUploadKey = stringPreferencesKey("last_media_upload")

    // Download speed limiting
    private val downloadSpeedKbpsKey = intPreferencesKey("download_speed_kbps")
    val downloadSpeedKbps: Flow<Int> = context.dataStore.data.map { it[downloadSpeedKbpsKey] ?: 0 }

    private val concurrentDownloadsKey = intPreferencesKey("concurrent_downloads")
    /**
     * An unset value reads as 2.
     */
    val concurrentDownloads: Flow<Int> = context.dataStore.data.map { it[concurrentDownloadsKey] ?: 2 }

    private val appThemeKey = stringPreferencesKey("app_theme")
    val appTheme: Flow<String> = context.dataStore.data.map { it[appThemeKey] ?: "midnight" }

    private val folderPlaylistUrlsKey = stringPreferencesKey("folder_playlist_urls")
    val allFolderPlaylistUrls: Flow<Map<String, String>> = context.dataStore.data.map { prefs ->
        try { Json.decodeFromString<Map<String, String>>(prefs[folderPlaylistUrlsKey] ?: "{}") }
        catch (_: Exception) { emptyMap() }
    }

    private val missingCheckCacheKey = stringPreferencesKey("missing_check_cache")
    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms.
     */
    private val MISSING_CHECK_CACHE_TTL_MS = 86_400_000L

    private val extraScanFoldersKey = stringSetPreferencesKey("extra_scan_folders")
    val extraScanFolders: Flow<Set<String>> = context.dataStore.data.map { it[extraScanFoldersKey] ?: emptySet() }

    private val reportedAdIdsKey = stringSetPreferencesKey("reported_ad_ids")
    val reportedAdIds: Flow<Set<String>> = context.dataStore.data.map { it[reportedAdIdsKey] ?: emptySet() }

    private val smartLinkProgressKey = stringPreferencesKey("smart_link_progress")

    private val completedPlaylistItemsKey = stringPreferencesKey("completed_playlist_items")
    val allCompletedPlaylistItems: Flow<Map<String, List<CompletedItem>>> = context.dataStore.data.map { prefs ->
        try { Json.decodeFromString<Map<String, List<CompletedItem>>>(prefs[completedPlaylistItemsKey] ?: "{}") }
        catch (_: Exception) { emptyMap() }
    }

    private val downloadRecordsKey = stringPreferencesKey("yt_download_records")
    val downloadRecords: Flow<List<DownloadRecord>> = context.dataStore.data.map { prefs ->
        try { Json.decodeFromString<List<DownloadRecord>>(prefs[downloadRecordsKey] ?: "[]") }
        catch (_: Exception) { emptyList() }
    }

    private val watchHistoryKey = stringPreferencesKey("watch_history")
    private val maxWatchHistory = 100
    val watchHistory: Flow<List<WatchHistoryEntry>> = context.dataStore.data.map { prefs ->
        try { Json.decodeFromString<List<WatchHistoryEntry>>(prefs[watchHistoryKey] ?: "[]") }
        catch (_: Exception) { emptyList() }
    }

    private val autoScanEpochKey = longPreferencesKey("auto_scan_epoch_ms")
    val lastAutoScanEpoch: Flow<Long> = context.dataStore.data.map { it[autoScanEpochKey] ?: 0L }

}
