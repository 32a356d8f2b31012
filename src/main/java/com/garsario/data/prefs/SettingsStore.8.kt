package com.garsario.data.prefs

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import com.garsario.core.model.CompletedItem
import com.garsario.core.model.DownloadRecord
import kotlinx.coroutines.flow.Flow
import org.json.JSONArray
import org.json.JSONObject

// Reads and writes the saved completed-item and download-record lists through the preferences
// data store, and converts them to and from JSON.
class SettingsStore(private val context: Context) {

    companion object

    internal val completedPlaylistItemsKey: Preferences.Key<String>
    internal val downloadRecordsKey: Preferences.Key<String>

    // ---- Кэш скачанного ------------------------------------------------

    suspend fun clearCompletedItems(subFolder: String) {
        context.dataStore.edit { prefs ->
            val map = parseCompletedItems(prefs[completedPlaylistItemsKey]).toMutableMap()
            map.remove(subFolder)
            prefs[completedPlaylistItemsKey] =
                if (map.isEmpty()) "" else serializeCompletedItems(map)
        }
    }

    internal fun parseCompletedItems(raw: String?): Map<String, List<CompletedItem>> {
        if (raw.isNullOrBlank()) return emptyMap()
        // A single malformed entry, such as one with no "id", makes the whole parse return an
        // empty map rather than a partial one.
        return runCatching {
            val root = JSONObject(raw)
            val result = mutableMapOf<String, List<CompletedItem>>()
            for (key in root.keys()) {
                val arr = root.getJSONArray(key)
                result[key] = (0 until arr.length()).map { i ->
                    val obj = arr.getJSONObject(i)
                    val id = obj.getString("id")
                    // Older entries stored the name under "title"
                    val fileName = obj.optString("fileName").ifBlank { obj.optString("title") }
                    CompletedItem(videoId = id, fileName = fileName)
                }
            }
            result
        }.getOrDefault(emptyMap())
    }

    private fun serializeCompletedItems(map: Map<String, List<CompletedItem>>): String {
        val root = JSONObject()
        for ((subFolder, items) in map) {
            val arr = JSONArray()
            for (item in items) {
                val obj = JSONObject()
                obj.put("id", item.videoId)
                // Only "fileName" is written, so entries read through the "title" fallback are
                // stored under the new field on the next save.
                obj.put("fileName", item.fileName)
                arr.put(obj)
            }
            root.put(subFolder, arr)
        }
        return root.toString()
    }

    // ---- История скачиваний ---------------------------------------------

    val downloadRecords: Flow<List<DownloadRecord>>

    suspend fun saveDownloadRecord(r: DownloadRecord) {
        context.dataStore.edit { prefs ->
            val list = parseDownloadRecords(prefs[downloadRecordsKey])
                .filter { it.uuid != r.uuid } + r
            // Records are stored one per line, and an empty list is stored as a blank string.
            prefs[downloadRecordsKey] = list.joinToString("\n") { serializeRecord(it) }
        }
    }

    /** Сохраняет несколько записей за одну транзакцию. */
    suspend fun saveDownloadRecords(records: List<DownloadRecord>) {
        // Returning early skips a data store write when there is nothing to save.
        if (records.isEmpty()) return
        val uuids = records.map { it.uuid }.toSet()
        context.dataStore.edit { prefs ->
            val list = parseDownloadRecords(prefs[downloadRecordsKey])
                .filter { it.uuid !in uuids } + records
            prefs[downloadRecordsKey] = list.joinToString("\n") { serializeRecord(it) }
        }
    }

    suspend fun removeDownloadRecord(uuid: String) {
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

}
