/*
 * Keeps app settings and small records in one Preferences DataStore file named "settings", plus an
 * EncryptedSharedPreferences file that holds the admin service key and the auth session. Most
 * values are read as Flows mapped from the DataStore data stream, with a default or null for an
 * absent key. They are changed by suspend setters, each running one edit transaction. Lists, maps
 * and records live in single string keys as newline-joined text, tab-separated pairs, JSON objects
 * or one JSON object per line. Updates to these packed values parse, change and re-serialize the
 * whole string inside one edit block, so concurrent updates are serialized. The two encrypted
 * values are also held in MutableStateFlows, which their setters update right after writing.
 */
package com.garsario.data.prefs

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.garsario.core.model.AuthSession
import com.garsario.core.model.CompletedItem
import com.garsario.core.model.DownloadRecord
import com.garsario.core.model.PlaylistItem
import com.garsario.core.model.WatchHistoryEntry
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * The top-level delegate yields one DataStore for the file "settings", shared by every access
 * through any Context in the process. Every dataStore and dsTyped reference in this class points
 * at it.
 */
private val Context.dataStore by preferencesDataStore(name = "settings")

/**
 * Persistent app settings backed by Preferences DataStore.
 */
class SettingsStore(private val context: Context) {


    // Holds recent folder URIs as one newline-joined string, newest first, with at most 8 entries.
    internal val recentKey = stringPreferencesKey("recent_folders")
    // Blank segments are dropped, so an absent key and a stored empty string both read as an empty
    // list.
    val recentFolders: Flow<List<String>> = context.dataStore.data.map { prefs ->
        prefs[recentKey]?.split('\n')?.filter { it.isNotBlank() } ?: emptyList()
    }

    suspend fun addRecentFolder(uri: String) {
        context.dataStore.edit { prefs ->
            val current = prefs[recentKey]?.split('\n')?.filter { it.isNotBlank() } ?: emptyList()
            // distinct keeps the first occurrence, so a re-added uri moves to the front instead of
            // appearing twice. take(8) then drops the oldest. Example: current [a, b, c] plus b
            // gives [b, a, c].
            val next = (listOf(uri) + current).distinct().take(8)
            prefs[recentKey] = next.joinToString("\n")
        }
    }
    companion object {
        /**
         * Returned by youtubeApiUrl whenever no URL has been saved.
         */
        const val DEFAULT_YOUTUBE_API_URL = "https://mp3.media-host.example"
    }

    internal val youtubeApiUrlKey = stringPreferencesKey("youtube_api_url")
    // The default applies only when the key is absent. A stored empty string, for example from
    // saving whitespace, is returned as is.
    val youtubeApiUrl: Flow<String> = context.dataStore.data
        .map { prefs -> prefs[youtubeApiUrlKey] ?: DEFAULT_YOUTUBE_API_URL }
    // Alias of youtubeApiUrl; the getter returns that same Flow each time.
    val apiBaseUrl: Flow<String> get() = youtubeApiUrl
    suspend fun setYoutubeApiUrl(url: String) {
        // Trims before saving, so readers never see leading or trailing whitespace.
        context.dataStore.edit { it[youtubeApiUrlKey] = url.trim() }
    }

    // A string-set key, so duplicates collapse and no order is kept. It changes only through
    // addExtraScanFolder and removeExtraScanFolder further down.
    internal val extraScanFoldersKey = stringSetPreferencesKey("extra_scan_folders")
    val extraScanFolders: Flow<Set<String>> = context.dataStore.data.map { it[extraScanFoldersKey] ?: emptySet() }

    internal val reportedAdIdsKey = stringSetPreferencesKey("reported_ad_ids")
    // Grows through addReportedAdId below and reads as an empty set until the first id is added.
    val reportedAdIds: Flow<Set<String>> = context.dataStore.data.map { it[reportedAdIdsKey] ?: emptySet() }



    internal val providerKey = stringPreferencesKey("ai_provider")
    internal val apiKeyKey   = stringPreferencesKey("ai_api_key")

    // The provider reads "LOCAL" until one is saved, and apiKey reads an empty string. Both
    // setters store their argument unchanged, with no trimming or checks.
    val aiProvider: Flow<String> =
        context.dataStore.data.map { it[providerKey] ?: "LOCAL" }
    val apiKey: Flow<String> =
        context.dataStore.data.map { it[apiKeyKey] ?: "" }

    suspend fun setAiProvider(name: String) {
        context.dataStore.edit { it[providerKey] = name }
    }

    suspend fun setApiKey(key: String) {
        context.dataStore.edit { it[apiKeyKey] = key }
    }

    // ── Named prompt presets ──────────────────────────────────────────────────
    private val presetsKey = stringPreferencesKey("prompt_presets")
        // Format: "name1\tjson1\nname2\tjson2..."

    val presets: Flow<Map<String, String>> = context.dataStore.data.map { prefs ->
        parsePresets(prefs[presetsKey])
    }

    // Names must not contain tabs or newlines, and json must not contain newlines, because
    // parsePresets splits entries on those characters.
    suspend fun savePreset(name: String, json: String) {
        context.dataStore.edit { prefs ->
            val current = parsePresets(prefs[presetsKey]).toMutableMap()
            // LRU: remove first if exists, re-insert at end (most recent)
            current.remove(name)
            // toMutableMap keeps insertion order. Removing and re-inserting moves name to the end,
            // so order doubles as recency.
            current[name] = json
            // Keep only last 20 presets (LRU cap)
            val capped = current.entries.toList().takeLast(20)
            // takeLast(20) keeps the 20 most recently saved. Example: with 20 stored presets,
            // saving a new name drops the oldest, while re-saving an existing name only reorders
            // them.
            prefs[presetsKey] = capped.joinToString("\n") { "${it.key}\t${it.value}" }
        }
    }

    suspend fun deletePreset(name: String) {
        context.dataStore.edit { prefs ->
            val current = parsePresets(prefs[presetsKey]).toMutableMap()
            current.remove(name)
            // The remaining entries keep their order. Deleting an unknown name rewrites the same
            // content.
            prefs[presetsKey] = current.entries.joinToString("\n") { "${it.key}\t${it.value}" }
        }
    }

    // An absent key gives an empty map. Lines without a tab are skipped, and each kept line splits
    // at its first tab, so the value may itself contain tabs. If a name repeats, the last value
    // wins, at the position of its first occurrence.
    private fun parsePresets(raw: String?): Map<String, String> {
        if (raw == null) return emptyMap()
        return raw.lineSequence()
            .filter { it.contains('\t') }
            .associate { it.substringBefore('\t') to it.substringAfter('\t') }
    }

    // ---- Stable install id ---------------------------------------------------
    internal val installIdKey = stringPreferencesKey("install_id")
    // The analytics and privacy flags have opposite defaults: analytics reads true and privacy
    // reads false until each is set.
    private val analyticsKey = androidx.datastore.preferences.core.booleanPreferencesKey("analytics_enabled")
    private val privacyKey = androidx.datastore.preferences.core.booleanPreferencesKey("privacy_accepted")

    // Returns the stored id, or creates and persists a new random one on first use.
    suspend fun installId(): String {
        // Fast path: an already stored id is returned without opening an edit transaction.
        val prefs = context.dataStore.data.first()
        prefs[installIdKey]?.let { return it }
        // This id is generated before the edit and written only if the key is still empty inside
        // the transaction. Two concurrent first calls therefore both return whichever id was
        // stored first.
        val id = UUID.randomUUID().toString()
        val stored = context.dataStore.edit { if (it[installIdKey] == null) it[installIdKey] = id }
        // edit returns the preferences as they stand after the transaction, so this reads the id
        // that was actually persisted.
        return stored[installIdKey] ?: id
    }

    val analyticsEnabled: Flow<Boolean> = context.dataStore.data.map { it[analyticsKey] ?: true }

    suspend fun setAnalyticsEnabled(on: Boolean) {
        context.dataStore.edit { it[analyticsKey] = on }
    }

    val privacyAccepted: Flow<Boolean> = context.dataStore.data.map { it[privacyKey] ?: false }

    suspend fun setPrivacyAccepted(v: Boolean) {
        context.dataStore.edit { it[privacyKey] = v }
    }

    // ---- Ad cadence ---------------------------------------------------------
    internal val adOpCountKey = intPreferencesKey("ad_op_count")

    val adOpCount: Flow<Int> = context.dataStore.data.map { it[adOpCountKey] ?: 0 }

    suspend fun bumpAdOpCount() {
        // The read and the increment run in one transaction, so concurrent bumps are serialized
        // and none is lost. There is no setter or reset for this counter in the class.
        context.dataStore.edit { it[adOpCountKey] = (it[adOpCountKey] ?: 0) + 1 }
    }


    // ── Ad pacing ─────────────────────────────────────────────
    private val adLastShownKey: Preferences.Key<Int>           = intPreferencesKey("ad_last_shown")
    // The flow for this key reads -1 when absent rather than 0, so a stored 0 can be told apart
    // from an unset value.
    private val adLastShownEndKey: Preferences.Key<Int>        = intPreferencesKey("ad_last_shown_end")
    internal val adRotationKey: Preferences.Key<Int>            = intPreferencesKey("ad_rotation")
    internal val adDoneCountKey: Preferences.Key<Int>           = intPreferencesKey("ad_done_count")
    internal val adLastShownAtMsKey: Preferences.Key<Long>      = longPreferencesKey("ad_last_shown_at_ms")
    // setAdFrequencyMultiplier clamps this value to 1..5, and it reads as 1 when absent.
    internal val adFrequencyMultiplierKey: Preferences.Key<Int> = intPreferencesKey("ad_frequency_multiplier")
    // ── YouTube search ────────────────────────────────────────
    internal val ytSearchHistoryKey: Preferences.Key<String> = stringPreferencesKey("yt_search_history")

    val adLastShown: Flow<Int> = context.dataStore.data.map { it[adLastShownKey] ?: 0 }
    suspend fun setAdLastShown(v: Int) {
        context.dataStore.edit { it[adLastShownKey] = v }
    }

    val adLastShownEnd: Flow<Int> = context.dataStore.data.map { it[adLastShownEndKey] ?: -1 }
    suspend fun setAdLastShownEnd(v: Int) {
        context.dataStore.edit { it[adLastShownEndKey] = v }
    }

    // Ad pacing
    val adRotation: Flow<Int>        = context.dataStore.data.map { it[adRotationKey] ?: 0 }
    // Same in-transaction increment as bumpAdOpCount. The rotation and done counters both start at
    // 0.
    suspend fun bumpAdRotation()     { context.dataStore.edit { it[adRotationKey] = (it[adRotationKey] ?: 0) + 1 } }

    val adDoneCount: Flow<Int>       = context.dataStore.data.map { it[adDoneCountKey] ?: 0 }
    suspend fun bumpAdDoneCount()    { context.dataStore.edit { it[adDoneCountKey] = (it[adDoneCountKey] ?: 0) + 1 } }

    // Reads 0L until set. An elapsed-time check against the current clock therefore sees the full
    // epoch as the gap.
    val adLastShownAtMs: Flow<Long>  = context.dataStore.data.map { it[adLastShownAtMsKey] ?: 0L }
    suspend fun setAdLastShownAtMs(v: Long) { context.dataStore.edit { it[adLastShownAtMsKey] = v } }

    val adFrequencyMultiplier: Flow<Int> = context.dataStore.data.map { it[adFrequencyMultiplierKey] ?: 1 }
    suspend fun setAdFrequencyMultiplier(v: Int) {
        // Example: 0 stores 1, 9 stores 5 and 3 stores 3.
        context.dataStore.edit { it[adFrequencyMultiplierKey] = v.coerceIn(1, 5) }
    }

    // ── YouTube Search History ────────────────────────────────────────
    // Stored as one newline-separated string, newest first.
    val ytSearchHistory: Flow<List<String>> = context.dataStore.data.map { prefs ->
        prefs[ytSearchHistoryKey]?.split('\n')?.filter { it.isNotBlank() } ?: emptyList()
    }

    suspend fun addYtSearchHistory(query: String) {
        // The query is trimmed first, and blank queries are ignored. Stored entries are therefore
        // never blank, and duplicates are matched on trimmed text.
        val q = query.trim(); if (q.isBlank()) return
        context.dataStore.edit { prefs ->
            val current = prefs[ytSearchHistoryKey]?.split('\n')
                ?.filter { it.isNotBlank() } ?: emptyList()
            // Move the query to the front, dropping any earlier copies, and keep the newest 20
            val updated = (listOf(q) + current.filter { it != q }).take(20)
            // Example: history [a, b, c] plus b becomes [b, a, c]. A 21st distinct query pushes
            // out the oldest.
            prefs[ytSearchHistoryKey] = updated.joinToString("\n")
        }
    }

    // The query is compared exactly as given. Stored entries were trimmed when added, so callers
    // must pass the same trimmed text to match.
    suspend fun removeYtSearchHistory(query: String) {
        context.dataStore.edit { prefs ->
            val current = prefs[ytSearchHistoryKey]?.split('\n')
                ?.filter { it.isNotBlank() } ?: emptyList()
            prefs[ytSearchHistoryKey] = current.filter { it != query }.joinToString("\n")
        }
    }

    // Stores "", which reads back as an empty list.
    suspend fun clearYtSearchHistory() {
        context.dataStore.edit { prefs -> prefs[ytSearchHistoryKey] = "" }
    }



    // Getter returning the same DataStore as context.dataStore. Methods below use either name for
    // the same file.
    private val dsTyped get() = context.dataStore

    private val globalClassKey = stringPreferencesKey("global_class")
    private val subscriptionsKey = stringPreferencesKey("subscriptions")
    private val selectedVectorKey = stringPreferencesKey("selected_vector")
    private val themeModeKey = stringPreferencesKey("theme_mode")

    // These four flows emit null while their key is absent. Any default is left to the collector.
    val globalClass: Flow<String?> = dsTyped.data.map { it[globalClassKey] }
    val subscriptions: Flow<String?> = dsTyped.data.map { it[subscriptionsKey] }
    val selectedVector: Flow<String?> = dsTyped.data.map { it[selectedVectorKey] }
    val themeMode: Flow<String?> = dsTyped.data.map { it[themeModeKey] }

    // Null or blank removes the key, so globalClass reads back null rather than an empty string.
    suspend fun setGlobalClass(name: String?) {
        dsTyped.edit { prefs ->
            if (name.isNullOrBlank()) prefs.remove(globalClassKey) else prefs[globalClassKey] = name
        }
    }

    suspend fun setSubscriptions(json: String) {
        // The JSON text is stored verbatim and is neither parsed nor checked here.
        dsTyped.edit { prefs -> prefs[subscriptionsKey] = json }
    }

    suspend fun setSelectedVector(url: String?) {
        dsTyped.edit { prefs ->
            if (url.isNullOrBlank()) prefs.remove(selectedVectorKey) else prefs[selectedVectorKey] = url
        }
    }

    suspend fun setThemeMode(mode: String) {
        // themeModeKey is a separate key from appThemeKey further down. This one has no default,
        // while appTheme falls back to "system".
        dsTyped.edit { prefs -> prefs[themeModeKey] = mode }
    }

    // ── Sistema / Recordatorios ───────────────────────────────────────────────

    private val systemKey = stringPreferencesKey("system")
    private val lastRemindersKey = stringPreferencesKey("last_reminders")

    // Both emit null until first set. setSystem and setLastReminders store their text verbatim.
    val system: Flow<String?> = dsTyped.data.map { it[systemKey] }
    val lastReminders: Flow<String?> = dsTyped.data.map { it[lastRemindersKey] }

    suspend fun setSystem(json: String) {
        dsTyped.edit { prefs -> prefs[systemKey] = json }
    }

    suspend fun setLastReminders(text: String) {
        dsTyped.edit { prefs -> prefs[lastRemindersKey] = text }
    }

    // ── Umbrales de recordatorio (minutos de ventaja) ─────────────────────
    private val reminder1mKey = intPreferencesKey("reminder_1m_min")
    private val reminder30mKey = intPreferencesKey("reminder_30m_min")
    private val serviceRatingKey = stringPreferencesKey("service_ratings")

    // Defaults are 10 and 35 minutes. setReminder1mMin and setReminder30mMin store any Int without
    // clamping.
    val reminder1mMin: Flow<Int> = dsTyped.data.map { it[reminder1mKey] ?: 10 }
    val reminder30mMin: Flow<Int> = dsTyped.data.map { it[reminder30mKey] ?: 35 }
    // Parses id=rating pairs separated by ';'. Pairs that do not split into exactly two parts, or
    // whose rating is not a number, are dropped, and ratings are clamped to 0..1. Example:
    // "a=0.5;b=2;c" gives {a=0.5, b=1.0}. An absent key, or an empty string whose single blank
    // piece is dropped, gives an empty map. A repeated id keeps its last value.
    val serviceRatings: Flow<Map<String, Double>> = dsTyped.data.map { prefs ->
        prefs[serviceRatingKey]
            ?.split(";")
            ?.mapNotNull { entry ->
                val parts = entry.split("=")
                if (parts.size == 2) {
                    parts[1].toDoubleOrNull()?.let { parts[0] to it.coerceIn(0.0, 1.0) }
                } else null
            }
            ?.toMap()
            .orEmpty()
    }

    suspend fun setReminder1mMin(minutos: Int) {
        dsTyped.edit { it[reminder1mKey] = minutos }
    }

    suspend fun setReminder30mMin(minutos: Int) {
        dsTyped.edit { it[reminder30mKey] = minutos }
    }

    // Replaces the whole stored map and clamps again on write. Ids containing ';' or '=' would not
    // parse back as the same entry.
    suspend fun setServiceRatings(ratings: Map<String, Double>) {
        dsTyped.edit { prefs ->
            prefs[serviceRatingKey] = ratings.entries.joinToString(";") { (id, rating) ->
                "$id=${rating.coerceIn(0.0, 1.0)}"
            }
        }
    }

    // ── Clave de admin para servicios externos ────────────────────────────────
    // Guardada en EncryptedSharedPreferences
    private val encryptedPrefs by lazy {
        // Built on first access. The MasterKey uses AES256_GCM, and the "secure_settings" file
        // encrypts key names with AES256_SIV and values with AES256_GCM.
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context, "secure_settings", masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    // Initialized while SettingsStore is constructed, which forces the lazy encryptedPrefs at that
    // moment. A missing entry becomes an empty string.
    private val _adminServiceKey = MutableStateFlow(
        encryptedPrefs.getString("admin_service_key", "") ?: ""
    )
    // Read-only view that changes only through setAdminServiceKey, which
    // migrateLegacyAdminServiceKey also calls.
    val adminServiceKey: Flow<String> = _adminServiceKey

    suspend fun setAdminServiceKey(key: String) {
        // apply() hands the disk write off asynchronously. The cached flow is then set at once, so
        // collectors see the new key without a re-read.
        encryptedPrefs.edit().putString("admin_service_key", key).apply()
        _adminServiceKey.value = key
    }

    // Campo antiguo de la clave de admin guardado en DataStore sin cifrar
    internal val legacyAdminServiceKeyKey = stringPreferencesKey("admin_service_key")

    // Migración única: si el campo viejo existe en DataStore, copiar a encrypted y borrar
    suspend fun migrateLegacyAdminServiceKey() {
        // The DataStore value is read once. A non-blank value is copied through setAdminServiceKey
        // before its DataStore entry is removed, so a later call finds nothing and does nothing. A
        // blank value is left where it is.
        val legacyKey = context.dataStore.data
            .map { it[legacyAdminServiceKeyKey] }
            .first()
        if (!legacyKey.isNullOrBlank()) {
            setAdminServiceKey(legacyKey)
            context.dataStore.edit { it.remove(legacyAdminServiceKeyKey) }
        }
    }

    // ── Sesión de autenticación ───────────────────────────────────────────────
    // Guardada en las preferencias encriptadas

    private val authSessionJson = Json { ignoreUnknownKeys = true }

    // Decoded from the encrypted prefs at construction. A missing entry and JSON that fails to
    // decode both start the flow as null. ignoreUnknownKeys lets stored JSON carry fields that
    // AuthSession lacks.
    private val _authSession = MutableStateFlow<AuthSession?>(
        encryptedPrefs.getString("auth_session", null)?.let {
            runCatching { authSessionJson.decodeFromString<AuthSession>(it) }.getOrNull()
        }
    )
    val authSession: Flow<AuthSession?> = _authSession

    suspend fun saveAuthSession(session: AuthSession) {
        // Encodes with the same Json instance used for decoding at construction, then updates the
        // cached flow.
        encryptedPrefs.edit().putString("auth_session", authSessionJson.encodeToString(session)).apply()
        _authSession.value = session
    }

    suspend fun clearAuthSession() {
        // Removing the entry and nulling the flow together keep stored and cached state equal.
        encryptedPrefs.edit().remove("auth_session").apply()
        _authSession.value = null
    }

    // ── Email para reportar anuncios ──────────────────────────────────────────
    internal val adEmailKey = stringPreferencesKey("ad_report_email")

    // Reads an empty string until setAdEmail stores a value, which is saved unchanged.
    val adEmail: Flow<String> = dsTyped.data.map { it[adEmailKey] ?: "" }

    suspend fun setAdEmail(email: String) {
        dsTyped.edit { it[adEmailKey] = email }
    }

    // ── Última imagen/video subido al API (persiste en DataStore) ─────────────

    internal val lastMediaUploadKey = stringPreferencesKey("last_media_upload")
    internal val downloadSpeedKbpsKey = intPreferencesKey("download_speed_kbps")

    suspend fun saveLastMediaUpload(url: String, kind: String) {
        // Stored as a JSON object with url and kind. loadLastMediaUpload also accepts entries that
        // carry an isVideo flag instead of kind.
        dsTyped.edit { it[lastMediaUploadKey] = JSONObject().apply {
            put("url", url)
            put("kind", kind)
        }.toString() }
    }

    suspend fun loadLastMediaUpload(): Pair<String, String>? {
        val raw = dsTyped.data.map { it[lastMediaUploadKey] }.first() ?: return null
        return runCatching {
            val o = JSONObject(raw)
            // kind wins when present. Otherwise an isVideo of true gives "video", and anything
            // else, including no flag, gives "image".
            val kind = when {
                o.has("kind") -> o.getString("kind")
                o.optBoolean("isVideo") -> "video"
                else -> "image"
            }
            // getString throws when url is missing. runCatching turns that into null, as it does
            // for unparsable JSON.
            o.getString("url") to kind
        }.getOrElse { null }
    }

    suspend fun clearLastMediaUpload() {
        dsTyped.edit { it.remove(lastMediaUploadKey) }
    }

    // ── Límite de velocidad de descarga (kbps) ───────────────────────────────

    val downloadSpeedKbps: Flow<Int> = dsTyped.data.map { it[downloadSpeedKbpsKey] ?: 0 }
    // Alias of downloadSpeedKbps, which reads 0 when unset. setDownloadSpeedKbps stores any Int
    // without clamping.
    val downloadSpeedLimitKbps: Flow<Int> get() = downloadSpeedKbps

    suspend fun setDownloadSpeedKbps(kbps: Int) {
        dsTyped.edit { it[downloadSpeedKbpsKey] = kbps }
    }





    // -- Concurrent downloads  ------------------------------------------------

    internal val concurrentDownloadsKey = intPreferencesKey("concurrent_downloads")
    // Defaults to 2. The setter clamps writes to 1..5, so 0 stores 1 and 8 stores 5.
    val concurrentDownloads: Flow<Int> = context.dataStore.data.map { it[concurrentDownloadsKey] ?: 2 }

    suspend fun setConcurrentDownloads(n: Int) {
        context.dataStore.edit { it[concurrentDownloadsKey] = n.coerceIn(1, 5) }
    }

    // -- App Appearance -------------------------------------------------------

    internal val appThemeKey = stringPreferencesKey("app_theme")

    /**
     * Falls back to "system" until a theme is saved.
     */
    val appTheme: Flow<String> = context.dataStore.data.map { it[appThemeKey] ?: "system" }

    suspend fun setAppTheme(theme: String) {
        context.dataStore.edit { it[appThemeKey] = theme }
    }

    // -- Per-folder playlist URL ----------------------------------------------

    internal val folderPlaylistUrlsKey = stringPreferencesKey("folder_playlist_urls")

    /**
     * Saves a playlist URL for the given subfolder.
     *
     * @param confirmed When `true`, the URL is considered user-verified and will
     *   NOT be overwritten by later auto-detected URLs. When `false` (default),
     *   the URL can be freely replaced.
     */
    suspend fun saveFolderPlaylistUrl(subFolder: String, playlistUrl: String, confirmed: Boolean = false) {
        // A blank folder or URL returns without opening a transaction.
        if (subFolder.isBlank() || playlistUrl.isBlank()) return
        context.dataStore.edit { prefs ->
            val raw = prefs[folderPlaylistUrlsKey] ?: "{}"
            // An absent or unparsable value starts a fresh empty object, so corrupt text is
            // replaced by one holding only this entry.
            val map = runCatching { JSONObject(raw) }.getOrElse { JSONObject() }

            // Don't overwrite confirmed entries with non-confirmed urls
            val existingEntry = map.optJSONObject(subFolder)
            // Example: the folder holds {url: A, confirmed: true}. Saving B unconfirmed is
            // skipped, while saving B confirmed replaces it. An unconfirmed entry, a plain-string
            // entry or no entry at all is replaced in every case.
            if (!confirmed && existingEntry?.optBoolean("confirmed", false) == true) {
                // Leaving the edit lambda early leaves the preferences as they were.
                return@edit
            }

            // Entries are written as objects with url and confirmed, even over a plain-string
            // entry.
            val entry = JSONObject().apply {
                put("url", playlistUrl)
                put("confirmed", confirmed)
            }
            map.put(subFolder, entry)
            prefs[folderPlaylistUrlsKey] = map.toString()
        }
    }

    /**
     * Returns the saved playlist URL for the given subfolder, or `null`
     * if nothing has been saved yet.
     * */
    suspend fun getFolderPlaylistUrl(subFolder: String): String? {
        if (subFolder.isBlank()) return null
        val raw = context.dataStore.data.first()[folderPlaylistUrlsKey] ?: return null
        return runCatching {
            val map = JSONObject(raw)
            // Accepts both object entries (their url field) and plain-string entries. Blank URLs
            // and any other value type give null, and unparsable JSON is caught into null.
            when (val entry = map.opt(subFolder)) {
                is JSONObject -> entry.optString("url").takeIf { it.isNotBlank() }
                is String -> entry.takeIf { it.isNotBlank() } // Plain-string entry
                else -> null
            }
        }.getOrNull()
    }

    /**
     * Returns `true` when the saved playlist URL for the given subfolder has
     * been explicitly confirmed by the user.
     */
    suspend fun isFolderPlaylistUrlConfirmed(subFolder: String): Boolean {
        if (subFolder.isBlank()) return false
        val raw = context.dataStore.data.first()[folderPlaylistUrlsKey] ?: return false
        return runCatching {
            // Plain-string and missing entries count as unconfirmed: the as? cast or opt yields
            // null, and ?: false turns that into false.
            JSONObject(raw).opt(subFolder)?.let { (it as? JSONObject)?.optBoolean("confirmed", false) }
        }.getOrNull() ?: false
    }

    /**
     * Returns a reactive Flow of all saved folder to playlist URL mappings.
     */
    val allFolderPlaylistUrls: Flow<Map<String, String>> = context.dataStore.data.map { prefs ->
        val json = prefs[folderPlaylistUrlsKey] ?: "{}"
        // Applies the same object-or-string rule as getFolderPlaylistUrl to every key. Blank or
        // unknown-typed entries are left out, and unparsable text emits an empty map instead of
        // ending the flow with an error.
        try {
            val jsonObject = JSONObject(json)
            val resultMap = mutableMapOf<String, String>()

            jsonObject.keys().forEach { key ->
                // An entry may be a JSON object or a plain string
                val entry = jsonObject.opt(key)
                val url = when (entry) {
                    is JSONObject -> entry.optString("url")
                    is String -> entry
                    else -> ""
                }
                if (url.isNotBlank()) {
                    resultMap[key] = url
                }
            }
            resultMap
        } catch (e: Exception) {
            emptyMap()
        }
    }

    /**
     * Clears the saved playlist URL for the given subfolder.
     */
    suspend fun clearFolderPlaylistUrl(subFolder: String) {
        if (subFolder.isBlank()) return
        context.dataStore.edit { prefs ->
            val raw = prefs[folderPlaylistUrlsKey] ?: return@edit
            // An absent or unparsable value is left untouched. Removing an unknown folder rewrites
            // the same JSON.
            val map = runCatching { JSONObject(raw) }.getOrNull() ?: return@edit
            map.remove(subFolder)
            prefs[folderPlaylistUrlsKey] = map.toString()
        }
    }



    // Cache for last successful Check Missing results per folder
    private val missingCheckCacheKey = stringPreferencesKey("missing_check_cache")
    // 30 × 60 × 1000 = 1,800,000 ms. Entries older than this read as absent in
    // getMissingCheckCache, but they stay stored until overwritten or cleared.
    private val MISSING_CHECK_CACHE_TTL_MS = 30 * 60 * 1000L  // 30 minutes


    suspend fun saveMissingCheckCache(folderName: String, items: List<com.garsario.core.model.PlaylistItem>) {
        if (folderName.isBlank()) return
        // Replaces only this folder's snapshot and keeps the other folders' entries. Unparsable
        // stored text is replaced by an empty object rather than failing the edit.
        context.dataStore.edit { prefs ->
            val outer = runCatching {
                JSONObject(prefs[missingCheckCacheKey] ?: "{}")
            }.getOrDefault(JSONObject())
            val arr = JSONArray()
            items.forEach { item ->
                arr.put(JSONObject().apply {
                    put("videoId", item.videoId)
                    put("title", item.title)
                    put("thumbnailUrl", item.thumbnailUrl)
                    put("duration", item.duration)
                    put("durationSeconds", item.durationSeconds)
                    put("fileSizeBytes", item.fileSizeBytes)
                })
            }
            outer.put(folderName, JSONObject().apply {
                // Taken inside the edit. This is the time the TTL check in getMissingCheckCache
                // measures from.
                put("fetchedAtMs", System.currentTimeMillis())
                put("items", arr)
            })
            prefs[missingCheckCacheKey] = outer.toString()
        }
    }

    suspend fun getMissingCheckCache(folderName: String): Pair<Long, List<com.garsario.core.model.PlaylistItem>>? {
        if (folderName.isBlank()) return null
        val prefs = context.dataStore.data.first()
        val outer = prefs[missingCheckCacheKey] ?: return null
        return runCatching {
            // runCatching is inline, so these return null statements exit getMissingCheckCache
            // directly.
            val obj = JSONObject(outer).optJSONObject(folderName) ?: return null
            val fetchedAt = obj.optLong("fetchedAtMs", 0L)
            // Example: fetched at 1,000,000 with now at 2,900,000 gives 1,900,000 > 1,800,000, so
            // the result is null. An entry without fetchedAtMs counts as fetched at 0 and is
            // treated as expired.
            if (System.currentTimeMillis() - fetchedAt > MISSING_CHECK_CACHE_TTL_MS) return null
            val arr = obj.optJSONArray("items") ?: return null
            // The result pairs fetchedAt with the items. Missing item fields fall back to empty
            // strings and 0. A non-object array element throws, and the whole result becomes null.
            fetchedAt to (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                com.garsario.core.model.PlaylistItem(
                    videoId        = o.optString("videoId"),
                    title          = o.optString("title"),
                    thumbnailUrl   = o.optString("thumbnailUrl"),
                    duration       = o.optString("duration"),
                    durationSeconds= o.optLong("durationSeconds", 0L),
                    fileSizeBytes  = o.optLong("fileSizeBytes", 0L)
                )
            }
        }.getOrNull()
    }

    suspend fun clearAllMissingCheckCache() {
        // Removes every folder's snapshot at once. Removing one folder alone is not offered here.
        context.dataStore.edit { prefs -> prefs.remove(missingCheckCacheKey) }
    }

    suspend fun addExtraScanFolder(treeUri: String) {
        // Set union inside the edit, so adding a URI that is already present changes nothing.
        context.dataStore.edit { prefs ->
            prefs[extraScanFoldersKey] = (prefs[extraScanFoldersKey] ?: emptySet()) + treeUri
        }
    }

    suspend fun removeExtraScanFolder(treeUri: String) {
        // Removing a URI that is not in the set leaves it unchanged.
        context.dataStore.edit { prefs ->
            prefs[extraScanFoldersKey] = (prefs[extraScanFoldersKey] ?: emptySet()) - treeUri
        }
    }

    suspend fun addReportedAdId(id: String) {
        // Set semantics again: a repeated id is stored once.
        context.dataStore.edit { prefs ->
            prefs[reportedAdIdsKey] = (prefs[reportedAdIdsKey] ?: emptySet()) + id
        }
    }



    // ── Smart-links extractions (keyed by localPath) ──────────────────

    private val smartLinkProgressKey = stringPreferencesKey("smart_link_progress")

    suspend fun saveSmartLinkResult(localPath: String, resultJson: JSONObject) {
        // Replaces the whole result for localPath, including any confirmed flag it held. An
        // unparsable stored value is dropped and restarted with just this entry.
        context.dataStore.edit { prefs ->
            val current = prefs[smartLinkProgressKey] ?: "{}"
            val root = runCatching { JSONObject(current) }.getOrNull() ?: JSONObject()
            root.put(localPath, resultJson)
            prefs[smartLinkProgressKey] = root.toString()
        }
    }

    suspend fun loadSmartLinkProgress(): Map<String, JSONObject> {
        val prefs = context.dataStore.data.first()
        val raw = prefs[smartLinkProgressKey] ?: "{}"
        return runCatching {
            val root = JSONObject(raw)
            val map = mutableMapOf<String, JSONObject>()
            // getJSONObject throws if any value is not an object. getOrDefault then returns an
            // empty map for every path, not only the bad one.
            root.keys().forEach { key -> map[key] = root.getJSONObject(key) }
            map
        }.getOrDefault(emptyMap())
    }

    suspend fun clearSmartLinkProgress() {
        context.dataStore.edit { prefs ->
            prefs.remove(smartLinkProgressKey)
        }
    }

    /**
     * Remove extraction results for a specific set of local paths.
     */
    suspend fun clearSmartLinkResults(localPaths: Collection<String>) {
        // An empty collection skips the transaction. An absent or unparsable stored value is left
        // as it is.
        if (localPaths.isEmpty()) return
        context.dataStore.edit { prefs ->
            val current = prefs[smartLinkProgressKey] ?: return@edit
            val root = runCatching { JSONObject(current) }.getOrNull() ?: return@edit
            localPaths.forEach { path -> root.remove(path) }
            prefs[smartLinkProgressKey] = root.toString()
        }
    }

    /** Set the confirmed flag of a single smart-link entry, if it exists. */
    suspend fun setSmartLinkConfirmed(localPath: String, confirmed: Boolean) {
        context.dataStore.edit { prefs ->
            val current = prefs[smartLinkProgressKey] ?: return@edit
            val root = runCatching { JSONObject(current) }.getOrNull() ?: return@edit
            // A path with no saved entry is ignored rather than created.
            val entry = root.optJSONObject(localPath) ?: return@edit
            // optJSONObject returns the nested object held by root, so changing it here is carried
            // into root.toString().
            entry.put("confirmed", confirmed)
            prefs[smartLinkProgressKey] = root.toString()
        }
    }

    // ── Playlist download progress tracking ──────────────────────────

    /** Map<subFolder, List<CompletedItem>> */
    internal val completedPlaylistItemsKey = stringPreferencesKey("completed_playlist_items")

    /** Flow of ALL completed items across all subFolders. */
    val allCompletedPlaylistItems: Flow<Map<String, List<CompletedItem>>> =
        context.dataStore.data.map { parseCompletedItems(it[completedPlaylistItemsKey]) }

    /** Mark a video as downloaded-successfully within [subFolder] (idempotent). */
    suspend fun markPlaylistItemDone(subFolder: String, videoId: String, fileName: String) {
        // A blank folder returns without writing.
        if (subFolder.isBlank()) return
        context.dataStore.edit { prefs ->
            val map = parseCompletedItems(prefs[completedPlaylistItemsKey]).toMutableMap()
            val list = (map[subFolder] ?: emptyList()).toMutableList()
            // Deduplication is by videoId within the folder: a repeat keeps the first fileName.
            // The map is still written back.
            if (list.none { it.videoId == videoId }) {
                // timestamp is not passed, so it takes CompletedItem's own default.
                list.add(CompletedItem(videoId = videoId, fileName = fileName))
            }
            map[subFolder] = list
            prefs[completedPlaylistItemsKey] = serializeCompletedItems(map)
        }
    }

    /** One-shot lookup of the completed video ids within [subFolder]. */
    suspend fun completedItemsFor(subFolder: String): Set<String> {
        // Reads the current snapshot once. An unknown folder or unparsable data yields an empty
        // set.
        val prefs = context.dataStore.data.first()
        return parseCompletedItems(prefs[completedPlaylistItemsKey])[subFolder]
            ?.map { it.videoId }?.toSet() ?: emptySet()
    }

    /** Parse the JSON map of completed items with a safe fallback. */
    internal fun parseCompletedItems(raw: String?): Map<String, List<CompletedItem>> {
        // All or nothing: a folder value that is not an array, or an item missing videoId or
        // fileName, makes the whole result empty. An absent key parses "{}". The empty string that
        // clearCompletedItems may store throws and also falls back to an empty map.
        return runCatching {
            val obj = JSONObject(raw ?: "{}")
            val result = mutableMapOf<String, MutableList<CompletedItem>>()
            obj.keys().forEach { folderKey ->
                val arr = obj.getJSONArray(folderKey)
                val list = mutableListOf<CompletedItem>()
                for (i in 0 until arr.length()) {
                    val item = arr.getJSONObject(i)
                    list.add(
                        CompletedItem(
                            videoId = item.getString("videoId"),
                            fileName = item.getString("fileName"),
                            timestamp = item.optLong("timestamp", 0L),
                        ),
                    )
                }
                result[folderKey] = list
            }
            result
        }.getOrDefault(emptyMap())
    }

    /** Serialize the map back to a JSON string. */
    private fun serializeCompletedItems(map: Map<String, List<CompletedItem>>): String {
        // Writes timestamp with each item so that parseCompletedItems reads it back. Folder order
        // follows the map's iteration order.
        val root = JSONObject()
        map.forEach { (folder, items) ->
            val arr = JSONArray()
            items.forEach { item ->
                arr.put(JSONObject().apply {
                    put("videoId", item.videoId)
                    put("fileName", item.fileName)
                    put("timestamp", item.timestamp)
                })
            }
            root.put(folder, arr)
        }
        return root.toString()
    }




    // ---- Кэш скачанного ------------------------------------------------

    suspend fun clearCompletedItems(subFolder: String) {
        context.dataStore.edit { prefs ->
            val map = parseCompletedItems(prefs[completedPlaylistItemsKey]).toMutableMap()
            map.remove(subFolder)
            // When the last folder is removed, an empty string is stored, which
            // parseCompletedItems maps back to an empty map.
            prefs[completedPlaylistItemsKey] =
                if (map.isEmpty()) "" else serializeCompletedItems(map)
        }
    }

    // ---- История скачиваний ---------------------------------------------

    val downloadRecords: Flow<List<DownloadRecord>> =
        context.dataStore.data.map { parseDownloadRecords(it[downloadRecordsKey]) }

    // Upsert by uuid: any stored record with r's uuid is dropped and r is appended last, so an
    // updated record moves to the end of the list.
    suspend fun saveDownloadRecord(r: DownloadRecord) {
        context.dataStore.edit { prefs ->
            val list = parseDownloadRecords(prefs[downloadRecordsKey])
                .filter { it.uuid != r.uuid } + r
            // One JSON object per line. JSONObject escapes newlines inside strings, so each record
            // stays on a single line.
            prefs[downloadRecordsKey] = list.joinToString("\n") { serializeRecord(it) }
        }
    }

    /** Сохраняет несколько записей за одну транзакцию. */
    suspend fun saveDownloadRecords(records: List<DownloadRecord>) {
        if (records.isEmpty()) return
        // Only stored records are filtered. Records in the argument that share a uuid with each
        // other are all appended.
        val uuids = records.map { it.uuid }.toSet()
        context.dataStore.edit { prefs ->
            val list = parseDownloadRecords(prefs[downloadRecordsKey])
                .filter { it.uuid !in uuids } + records
            prefs[downloadRecordsKey] = list.joinToString("\n") { serializeRecord(it) }
        }
    }

    suspend fun removeDownloadRecord(uuid: String) {
        // An unknown uuid rewrites the list unchanged.
        context.dataStore.edit { prefs ->
            val list = parseDownloadRecords(prefs[downloadRecordsKey])
                .filter { it.uuid != uuid }
            prefs[downloadRecordsKey] = list.joinToString("\n") { serializeRecord(it) }
        }
    }

    suspend fun replaceDownloadRecord(oldUuid: String, newRecord: DownloadRecord) {
        context.dataStore.edit { prefs ->
            val list = parseDownloadRecords(prefs[downloadRecordsKey])
                .filter { it.uuid != oldUuid && it.uuid != newRecord.uuid } + newRecord
            prefs[downloadRecordsKey] = list.joinToString("\n") { serializeRecord(it) }
        }
    }



    // ── Download records ──────────────────────────────────────────────────────

    internal val downloadRecordsKey = stringPreferencesKey("download_records")

    // Changes status and errorMsg of the first record with that uuid and keeps its position. An
    // unknown uuid leaves the content as it was but still rewrites it.
    suspend fun updateDownloadRecord(uuid: String, status: String, errorMsg: String) {
        context.dataStore.edit { prefs ->
            val current = parseDownloadRecords(prefs[downloadRecordsKey]).toMutableList()
            val idx = current.indexOfFirst { it.uuid == uuid }
            if (idx >= 0) current[idx] = current[idx].copy(status = status, errorMsg = errorMsg)
            prefs[downloadRecordsKey] = current.joinToString("\n") { serializeRecord(it) }
        }
    }

    private fun serializeRecord(r: DownloadRecord): String {
        val obj = JSONObject()
        obj.put("uuid",           r.uuid)
        obj.put("title",          r.title)
        obj.put("ytUrl",          r.ytUrl)
        obj.put("qualityCode",    r.qualityCode)
        obj.put("isAudio",        r.isAudio)
        obj.put("bitrateKbps",    r.bitrateKbps)
        // speedFactor is widened to Double here and narrowed back to Float in
        // parseDownloadRecords.
        obj.put("speedFactor",    r.speedFactor.toDouble())
        obj.put("silenceMode",    r.silenceMode)
        obj.put("subFolder",      r.subFolder)
        obj.put("notifId",        r.notifId)
        obj.put("status",         r.status)
        obj.put("errorMsg",       r.errorMsg)
        obj.put("playlistIndex",  r.playlistIndex)
        obj.put("originalTitle",  r.originalTitle)
        obj.put("batchAnchorMs",  r.batchAnchorMs)
        return obj.toString()
    }

    // Lines not starting with '{' are skipped. A line that fails to parse, or lacks a required
    // field from uuid through notifId, is dropped alone and the rest survive. status, errorMsg,
    // playlistIndex, originalTitle and batchAnchorMs fall back to "active", "", 0, "" and 0. Null
    // raw gives an empty list.
    internal fun parseDownloadRecords(raw: String?): List<DownloadRecord> =
        raw?.lineSequence()
            ?.filter { it.startsWith("{") }
            ?.mapNotNull { line ->
                runCatching {
                    val j = JSONObject(line)
                    DownloadRecord(
                        uuid          = j.getString("uuid"),
                        title         = j.getString("title"),
                        ytUrl         = j.getString("ytUrl"),
                        qualityCode   = j.getString("qualityCode"),
                        isAudio       = j.getBoolean("isAudio"),
                        bitrateKbps   = j.getInt("bitrateKbps"),
                        speedFactor   = j.getDouble("speedFactor").toFloat(),
                        silenceMode   = j.getString("silenceMode"),
                        subFolder     = j.getString("subFolder"),
                        notifId       = j.getInt("notifId"),
                        status        = j.optString("status", "active"),
                        errorMsg      = j.optString("errorMsg", ""),
                        playlistIndex = j.optInt("playlistIndex", 0),
                        originalTitle = j.optString("originalTitle", ""),
                        batchAnchorMs = j.optLong("batchAnchorMs", 0L),
                    )
                }.getOrNull()
            }?.toList() ?: emptyList()

    // ── Watch history ─────────────────────────────────────────────────────────

    internal val watchHistoryKey = stringPreferencesKey("watch_history")

    // Upper bound applied by addWatchHistoryEntry.
    private val maxWatchHistory = 60

    /** Live list of recently viewed videos, newest first. */
    val watchHistory: Flow<List<WatchHistoryEntry>> = context.dataStore.data.map { prefs ->
        parseWatchHistory(prefs[watchHistoryKey])
    }

    /** Prepends [entry], deduplicates by videoId, and trims to [maxWatchHistory] entries. */
    suspend fun addWatchHistoryEntry(entry: WatchHistoryEntry) {
        context.dataStore.edit { prefs ->
            val current = parseWatchHistory(prefs[watchHistoryKey])
                .filter { it.videoId != entry.videoId }
            // Example: with 60 stored entries and a new videoId, the last and oldest entry is
            // dropped. Re-viewing a stored video moves it to the front without changing the count.
            val updated = (listOf(entry) + current).take(maxWatchHistory)
            prefs[watchHistoryKey] = updated.joinToString("\n") { serializeWatchHistoryEntry(it) }
        }
    }

    suspend fun clearWatchHistory() {
        // The empty string parses to an empty list, since its one line does not start with '{'.
        context.dataStore.edit { prefs -> prefs[watchHistoryKey] = "" }
    }

    // viewedAtMs is written so parseWatchHistory can require it on read.
    private fun serializeWatchHistoryEntry(e: WatchHistoryEntry): String {
        val obj = JSONObject()
        obj.put("videoId",      e.videoId)
        obj.put("title",        e.title)
        obj.put("thumbnailUrl", e.thumbnailUrl)
        obj.put("channelName",  e.channelName)
        obj.put("viewCountStr", e.viewCountStr)
        obj.put("publishedStr", e.publishedStr)
        obj.put("viewedAtMs",   e.viewedAtMs)
        return obj.toString()
    }

    // Same per-line tolerance as parseDownloadRecords. videoId, title and viewedAtMs are required,
    // and the other fields default to empty strings.
    internal fun parseWatchHistory(raw: String?): List<WatchHistoryEntry> =
        raw?.lineSequence()
            ?.filter { it.startsWith("{") }
            ?.mapNotNull { line ->
                runCatching {
                    val j = JSONObject(line)
                    WatchHistoryEntry(
                        videoId      = j.getString("videoId"),
                        title        = j.getString("title"),
                        thumbnailUrl = j.optString("thumbnailUrl", ""),
                        channelName  = j.optString("channelName", ""),
                        viewCountStr = j.optString("viewCountStr", ""),
                        publishedStr = j.optString("publishedStr", ""),
                        viewedAtMs   = j.getLong("viewedAtMs"),
                    )
                }.getOrNull()
            }?.toList() ?: emptyList()

    // ── Auto-scan timestamp ───────────────────────────────────────────────────

    internal val autoScanEpochKey = longPreferencesKey("last_auto_scan_epoch")

    /** Epoch ms of the last auto-scan. */
    val lastAutoScanEpoch: Flow<Long> = context.dataStore.data.map { prefs ->
        prefs[autoScanEpochKey] ?: 0L
    }

    // Stores any value without checks. lastAutoScanEpoch reads 0 until this is first called.
    suspend fun setLastAutoScanEpoch(epochMs: Long) {
        context.dataStore.edit { it[autoScanEpochKey] = epochMs }
    }
}
