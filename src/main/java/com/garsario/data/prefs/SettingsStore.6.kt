package com.garsario.data.prefs

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import com.garsario.core.model.PlaylistItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

class SettingsStore(private val context: Context) {

    companion object

    // Cache for last successful Check Missing results per folder
    private val missingCheckCacheKey = stringPreferencesKey("missing_check_cache")
    /**
     * 30 × 60 × 1000 = 1,800,000 ms.
     */
    private val MISSING_CHECK_CACHE_TTL_MS = 30 * 60 * 1000L  // 30 minutes


    suspend fun saveMissingCheckCache(folderName: String, items: List<com.garsario.core.model.PlaylistItem>) {
        // Blank folder names are never stored, and getMissingCheckCache returns null for them.
        if (folderName.isBlank()) return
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
            // All folders share one JSON string keyed by folder name, and saving replaces that
            // folder's previous entry and timestamp.
            outer.put(folderName, JSONObject().apply {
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
        // Any malformed item makes getJSONObject throw, and runCatching then turns the whole
        // lookup into null rather than a partial list.
        return runCatching {
            val obj = JSONObject(outer).optJSONObject(folderName) ?: return null
            val fetchedAt = obj.optLong("fetchedAtMs", 0L)
            // A missing fetchedAtMs reads as 0 and so always counts as expired. A timestamp later
            // than the current clock gives a negative age and is treated as fresh.
            if (System.currentTimeMillis() - fetchedAt > MISSING_CHECK_CACHE_TTL_MS) return null
            val arr = obj.optJSONArray("items") ?: return null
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
        context.dataStore.edit { prefs -> prefs.remove(missingCheckCacheKey) }
    }

    private val extraScanFoldersKey = stringSetPreferencesKey("extra_scan_folders")
    private val reportedAdIdsKey    = stringSetPreferencesKey("reported_ad_ids")

    private val extraScanFolders: Flow<Set<String>> =
        context.dataStore.data.map { it[extraScanFoldersKey] ?: emptySet() }
    private val reportedAdIds: Flow<Set<String>> =
        context.dataStore.data.map { it[reportedAdIdsKey] ?: emptySet() }

    /** Persistent set of SAF tree URIs that the user has added as extra scan folders. */
    fun getExtraScanFolders(): Flow<Set<String>> = extraScanFolders

    suspend fun addExtraScanFolder(treeUri: String) {
        context.dataStore.edit { prefs ->
            prefs[extraScanFoldersKey] = (prefs[extraScanFoldersKey] ?: emptySet()) + treeUri
        }
    }

    suspend fun removeExtraScanFolder(treeUri: String) {
        context.dataStore.edit { prefs ->
            prefs[extraScanFoldersKey] = (prefs[extraScanFoldersKey] ?: emptySet()) - treeUri
        }
    }

    /** Ad IDs that have already been reported. */
    fun getReportedAdIds(): Flow<Set<String>> = reportedAdIds

    suspend fun addReportedAdId(id: String) {
        context.dataStore.edit { prefs ->
            prefs[reportedAdIdsKey] = (prefs[reportedAdIdsKey] ?: emptySet()) + id
        }
    }
}
