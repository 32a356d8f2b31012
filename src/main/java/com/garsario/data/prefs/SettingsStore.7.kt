package com.garsario.data.prefs

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.garsario.core.model.CompletedItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

/**
 * The delegate must stay top-level so only one DataStore exists for this file name.
 */
private val Context.dataStore by preferencesDataStore(name = "settings")

/**
 * Persistent app settings backed by Preferences DataStore.
 */
class SettingsStore(private val context: Context) {

    companion object

    // ── Smart-links extractions (keyed by localPath) ──────────────────

    private val smartLinkProgressKey = stringPreferencesKey("smart_link_progress")

    suspend fun saveSmartLinkResult(localPath: String, resultJson: JSONObject) {
        // DataStore edit runs read-modify-write atomically, so concurrent saves for different
        // paths do not lose each other's entries.
        context.dataStore.edit { prefs ->
            val current = prefs[smartLinkProgressKey] ?: "{}"
            // An unparseable stored value is replaced by a fresh object, so earlier results are
            // dropped on the next save.
            val root = runCatching { JSONObject(current) }.getOrNull() ?: JSONObject()
            root.put(localPath, resultJson)
            prefs[smartLinkProgressKey] = root.toString()
        }
    }

    suspend fun loadSmartLinkProgress(): Map<String, JSONObject> {
        val prefs = context.dataStore.data.first()
        val raw = prefs[smartLinkProgressKey] ?: "{}"
        // One entry that is not a JSON object makes the whole load return an empty map.
        return runCatching {
            val root = JSONObject(raw)
            val map = mutableMapOf<String, JSONObject>()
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
        // Skips the edit entirely, so an empty collection causes no write.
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
            // Only updates an existing entry; it never creates one for an unknown path.
            val entry = root.optJSONObject(localPath) ?: return@edit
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
        // Blank folder names are ignored rather than stored under an empty key.
        if (subFolder.isBlank()) return
        context.dataStore.edit { prefs ->
            val map = parseCompletedItems(prefs[completedPlaylistItemsKey]).toMutableMap()
            val list = (map[subFolder] ?: emptyList()).toMutableList()
            // Idempotent by videoId only; a repeat call with a different fileName keeps the first
            // fileName.
            if (list.none { it.videoId == videoId }) {
                list.add(CompletedItem(videoId = videoId, fileName = fileName))
            }
            map[subFolder] = list
            prefs[completedPlaylistItemsKey] = serializeCompletedItems(map)
        }
    }

    /** One-shot lookup of the completed video ids within [subFolder]. */
    suspend fun completedItemsFor(subFolder: String): Set<String> {
        val prefs = context.dataStore.data.first()
        return parseCompletedItems(prefs[completedPlaylistItemsKey])[subFolder]
            ?.map { it.videoId }?.toSet() ?: emptySet()
    }

    /** Parse the JSON map of completed items with a safe fallback. */
    internal fun parseCompletedItems(raw: String?): Map<String, List<CompletedItem>> {
        // Any malformed folder, element or missing videoId/fileName makes the whole result empty,
        // not just the bad folder, so the next markPlaylistItemDone writes back only its own
        // entry.
        return runCatching {
            val obj = JSONObject(raw ?: "{}")
            val result = mutableMapOf<String, MutableList<CompletedItem>>()
            obj.keys().forEach { folderKey ->
                val arr = obj.getJSONArray(folderKey)
                val list = mutableListOf<CompletedItem>()
                for (i in 0 until arr.length()) {
                    val item = arr.getJSONObject(i)
                    // Entries without a timestamp load with 0.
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
}
