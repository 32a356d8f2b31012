/*
 * Decodes the JSON object string kept under store.folderPlaylistUrlsKey into a string map and
 * emits it once per snapshot.
 */
package com.garsario.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

class FolderPlaylistUrlsFlowCollector(
    private val downstream: FlowCollector<Map<String, String>>,
    private val store: SettingsStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset key reads as "{}" and decodes to an empty map; a stored {"a":"b"} decodes to a
        // single entry a to b, and keys whose optString lookup gives null are dropped by
        // mapNotNull.
        val json    = value[store.folderPlaylistUrlsKey] ?: "{}"
        // Malformed JSON falls back to an empty map
        val urls    = runCatching { JSONObject(json).let { obj ->
            obj.keys().asSequence().mapNotNull { k -> obj.optString(k, null)?.let { k to it } }.toMap()
        }}.getOrDefault(emptyMap())
        downstream.emit(urls)
    }
}
