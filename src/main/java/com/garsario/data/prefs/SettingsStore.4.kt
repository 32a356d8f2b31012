package com.garsario.data.prefs

import android.content.Context

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import com.garsario.core.model.AuthSession

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.json.JSONObject

/**
 * A single delegate per file name keeps one DataStore instance for "settings" in the process.
 */
private val Context.dataStore by preferencesDataStore(name = "settings")

class SettingsStore(private val context: Context) {

    private val dsTyped get() = context.dataStore

    private val globalClassKey = stringPreferencesKey("global_class")
    private val subscriptionsKey = stringPreferencesKey("subscriptions")
    private val selectedVectorKey = stringPreferencesKey("selected_vector")
    private val themeModeKey = stringPreferencesKey("theme_mode")

    // DataStore emits on every edit to any key, so these Flows can repeat the same value.
    val globalClass: Flow<String?> = dsTyped.data.map { it[globalClassKey] }
    val subscriptions: Flow<String?> = dsTyped.data.map { it[subscriptionsKey] }
    val selectedVector: Flow<String?> = dsTyped.data.map { it[selectedVectorKey] }
    val themeMode: Flow<String?> = dsTyped.data.map { it[themeModeKey] }

    suspend fun setGlobalClass(name: String?) {
        // Null or blank removes the key, so the Flow emits null rather than an empty string.
        dsTyped.edit { prefs ->
            if (name.isNullOrBlank()) prefs.remove(globalClassKey) else prefs[globalClassKey] = name
        }
    }

    suspend fun setSubscriptions(json: String) {
        dsTyped.edit { prefs -> prefs[subscriptionsKey] = json }
    }

    // Null or blank clears the selection instead of storing an empty URL.
    suspend fun setSelectedVector(url: String?) {
        dsTyped.edit { prefs ->
            if (url.isNullOrBlank()) prefs.remove(selectedVectorKey) else prefs[selectedVectorKey] = url
        }
    }

    suspend fun setThemeMode(mode: String) {
        dsTyped.edit { prefs -> prefs[themeModeKey] = mode }
    }

    // ── Sistema / Recordatorios ───────────────────────────────────────────────

    private val systemKey = stringPreferencesKey("system")
    private val lastRemindersKey = stringPreferencesKey("last_reminders")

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

    // Unset thresholds read as 10 and 35 minutes.
    val reminder1mMin: Flow<Int> = dsTyped.data.map { it[reminder1mKey] ?: 10 }
    val reminder30mMin: Flow<Int> = dsTyped.data.map { it[reminder30mKey] ?: 35 }
    // Parses "a=0.5;b=1.7;c" into {a=0.5, b=1.0}. Entries without exactly one "=" or with a
    // non-numeric value are dropped, and a repeated id keeps its last value.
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

    // Ids containing ";" or "=" will not read back. An empty map stores "", which reads back as an
    // empty map.
    suspend fun setServiceRatings(ratings: Map<String, Double>) {
        dsTyped.edit { prefs ->
            prefs[serviceRatingKey] = ratings.entries.joinToString(";") { (id, rating) ->
                "$id=${rating.coerceIn(0.0, 1.0)}"
            }
        }
    }

    // ── Historial de búsquedas de YouTube ─────────────────────────────────────
    // Se guarda como un JSON array de cadenas.

    internal val ytSearchHistoryKey = stringPreferencesKey("yt_search_history_global")

    fun getYtSearchHistory(): Flow<List<String>> = dsTyped.data.map { prefs ->
        val raw = prefs[ytSearchHistoryKey] ?: return@map emptyList()
        // Malformed JSON gives an empty list rather than an error.
        try {
            Json.decodeFromString<List<String>>(raw)
        } catch (_: Exception) {
            emptyList()
        }
    }

    // Stores "" instead of removing the key. getYtSearchHistory turns "" into an empty list
    // through its catch.
    suspend fun clearYtSearchHistory() {
        dsTyped.edit { prefs -> prefs[ytSearchHistoryKey] = "" }
    }

    // URL editable del backend de la API de YouTube
    private val youtubeApiUrlKey = stringPreferencesKey("youtube_api_url_v2")
    private val DEFAULT_YOUTUBE_API_URL = "http://10.0.0.14:4000"

    val youtubeApiUrl: Flow<String> = dsTyped.data.map { prefs ->
        prefs[youtubeApiUrlKey] ?: DEFAULT_YOUTUBE_API_URL
    }

    suspend fun setYoutubeApiUrl(url: String) {
        dsTyped.edit { prefs -> prefs[youtubeApiUrlKey] = url }
    }

    // ── Clave de admin para servicios externos ────────────────────────────────
    // Guardada en EncryptedSharedPreferences
    private val encryptedPrefs by lazy {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context, "enc_prefs", masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    // Reading encryptedPrefs here forces its lazy setup (building the master key and opening the
    // file) while SettingsStore is constructed. It must stay declared after encryptedPrefs, or the
    // delegate is still uninitialised when this runs.
    private val _adminServiceKey = MutableStateFlow(
        encryptedPrefs.getString("admin_service_key", "") ?: ""
    )
    val adminServiceKey: Flow<String> = _adminServiceKey

    suspend fun setAdminServiceKey(key: String) {
        // apply() writes to disk in the background, so the StateFlow is updated straight away
        // rather than waiting for the write.
        encryptedPrefs.edit().putString("admin_service_key", key).apply()
        _adminServiceKey.value = key
    }

    // Campo antiguo de la clave de admin guardado en DataStore sin cifrar
    private val legacyAdminServiceKey = stringPreferencesKey("admin_service_key")

    // Migración única: si el campo viejo existe en DataStore, copiar a encrypted y borrar
    suspend fun migrateLegacyAdminServiceKey() {
        // Writes the encrypted copy before deleting the plain one, so a failure in between leaves
        // the old value in place for the next run. A blank old value is never copied or removed.
        val legacyKey = context.dataStore.data
            .map { it[legacyAdminServiceKey] }
            .first()
        if (!legacyKey.isNullOrBlank()) {
            setAdminServiceKey(legacyKey)
            context.dataStore.edit { it.remove(legacyAdminServiceKey) }
        }
    }

    // ── Sesión de autenticación ───────────────────────────────────────────────
    // Guardada en las preferencias encriptadas

    private val authSessionJson = Json { ignoreUnknownKeys = true }

    // An unreadable or undecodable stored session becomes null instead of throwing.
    // ignoreUnknownKeys lets sessions with extra fields still decode.
    private val _authSession = MutableStateFlow<AuthSession?>(
        encryptedPrefs.getString("auth_session", null)?.let {
            runCatching { authSessionJson.decodeFromString<AuthSession>(it) }.getOrNull()
        }
    )
    val authSession: Flow<AuthSession?> = _authSession

    suspend fun saveAuthSession(session: AuthSession) {
        encryptedPrefs.edit().putString("auth_session", authSessionJson.encodeToString(session)).apply()
        _authSession.value = session
    }

    suspend fun clearAuthSession() {
        encryptedPrefs.edit().remove("auth_session").apply()
        _authSession.value = null
    }

    // ── Email para reportar anuncios ──────────────────────────────────────────
    private val adEmailKey = stringPreferencesKey("ad_report_email")

    val adEmail: Flow<String> = dsTyped.data.map { it[adEmailKey] ?: Constants.DEFAULT_AD_EMAIL }

    suspend fun setAdEmail(email: String) {
        dsTyped.edit { it[adEmailKey] = email }
    }

    // ── Última imagen/video subido al API (persiste en DataStore) ─────────────

    private val lastMediaUploadKey = stringPreferencesKey("last_media_upload_v2")
    private val downloadSpeedKbpsKey = intPreferencesKey("download_speed_kbps_v1")

    suspend fun saveLastMediaUpload(url: String, kind: String) {
        dsTyped.edit { it[lastMediaUploadKey] = JSONObject().apply {
            put("url", url)
            put("kind", kind)
        }.toString() }
    }

    // Returns null when nothing is stored, the JSON is malformed, or "url" is missing. Entries
    // without "kind" fall back to the "isVideo" flag, then to "image".
    suspend fun loadLastMediaUpload(): Pair<String, String>? {
        val raw = dsTyped.data.map { it[lastMediaUploadKey] }.first() ?: return null
        return runCatching {
            val o = JSONObject(raw)
            val kind = when {
                o.has("kind") -> o.getString("kind")
                o.optBoolean("isVideo") -> "video"
                else -> "image"
            }
            o.getString("url") to kind
        }.getOrElse { null }
    }

    suspend fun clearLastMediaUpload() {
        dsTyped.edit { it.remove(lastMediaUploadKey) }
    }

    // ── Límite de velocidad de descarga (kbps) ───────────────────────────────

    val downloadSpeedKbps: Flow<Int> = dsTyped.data.map { it[downloadSpeedKbpsKey] ?: 0 }

    suspend fun setDownloadSpeedKbps(kbps: Int) {
        dsTyped.edit { it[downloadSpeedKbpsKey] = kbps }
    }

    // ── Descargas simultáneas máximas ────────────────────────────────────────

    private val concurrentDownloadsKey = intPreferencesKey("youtube_max_concurrent_v1")

    // Unset reads as 3.
    val concurrentDownloads: Flow<Int> = dsTyped.data.map { it[concurrentDownloadsKey] ?: 3 }

    companion object

}
