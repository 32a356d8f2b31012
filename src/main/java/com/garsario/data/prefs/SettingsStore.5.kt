package com.garsario.data.prefs

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.json.JSONObject

class SettingsStore(
    private val context: Context,
) {

    companion object

    // -- Concurrent downloads  ------------------------------------------------

    private val concurrentDownloadsKey = intPreferencesKey("concurrent_downloads")

    suspend fun setConcurrentDownloads(n: Int) {
        // Values are clamped to 1..5, so 0 is stored as 1 and 9 as 5.
        context.dataStore.edit { it[concurrentDownloadsKey] = n.coerceIn(1, 5) }
    }

    // -- App Appearance -------------------------------------------------------

    private val appThemeKey = stringPreferencesKey("app_theme")

    /**
     * Falls back to "Material You" until a theme is saved.
     */
    val appTheme: Flow<String> = context.dataStore.data.map { it[appThemeKey] ?: "Material You" }

    suspend fun setAppTheme(theme: String) {
        context.dataStore.edit { it[appThemeKey] = theme }
    }

    // -- Per-folder playlist URL ----------------------------------------------

    private val folderPlaylistUrlsKey = stringPreferencesKey("folder_playlist_urls")

    /**
     * Saves a playlist URL for the given subfolder.
     *
     * @param confirmed When `true`, the URL is considered user-verified and will
     *   NOT be overwritten by later auto-detected URLs. When `false` (default),
     *   the URL can be freely replaced.
     */
    suspend fun saveFolderPlaylistUrl(subFolder: String, playlistUrl: String, confirmed: Boolean = false) {
        if (subFolder.isBlank() || playlistUrl.isBlank()) return
        context.dataStore.edit { prefs ->
            val raw = prefs[folderPlaylistUrlsKey] ?: "{}"
            // If the stored text is not valid JSON it is replaced by an empty object, so this save
            // drops every other folder's entry.
            val map = runCatching { JSONObject(raw) }.getOrElse { JSONObject() }

            // Don't overwrite confirmed entries with non-confirmed urls
            val existingEntry = map.optJSONObject(subFolder)
            // A confirmed entry blocks only unconfirmed writes; a call with confirmed = true
            // always replaces it, confirmed or not.
            if (!confirmed && existingEntry?.optBoolean("confirmed", false) == true) {
                return@edit
            }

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
            // Entries may be objects holding "url" or bare strings, and a blank URL reads as null.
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
            // Plain-string entries are not JSONObjects, so they always count as unconfirmed.
            JSONObject(raw).opt(subFolder)?.let { (it as? JSONObject)?.optBoolean("confirmed", false) }
        }.getOrNull() ?: false
    }

    /**
     * Returns a reactive Flow of all saved folder to playlist URL mappings.
     */
    val allFolderPlaylistUrls: Flow<Map<String, String>> = context.dataStore.data.map { prefs ->
        val json = prefs[folderPlaylistUrlsKey] ?: "{}"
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
                // Entries with a blank URL are left out of the map.
                if (url.isNotBlank()) {
                    resultMap[key] = url
                }
            }
            resultMap
        } catch (e: Exception) {
            // Malformed JSON yields an empty map instead of failing the flow.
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
            // Unlike a save, a value that is not valid JSON is left as it is rather than reset.
            val map = runCatching { JSONObject(raw) }.getOrNull() ?: return@edit
            map.remove(subFolder)
            prefs[folderPlaylistUrlsKey] = map.toString()
        }
    }
}
