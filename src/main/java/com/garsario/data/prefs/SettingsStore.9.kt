package com.garsario.data.prefs

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.garsario.core.model.DownloadRecord
import com.garsario.core.model.WatchHistoryEntry
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.json.JSONObject

class SettingsStore(private val context: Context) {

    // ── Download records ──────────────────────────────────────────────────────

    private val downloadRecordsKey = stringPreferencesKey("download_records")

    /**
     * Runs inside DataStore's edit, so the read-modify-write is atomic against other edits of the
     * same store.
     */
    suspend fun updateDownloadRecord(uuid: String, status: String, errorMsg: String) {
        context.dataStore.edit { prefs ->
            val current = parseDownloadRecords(prefs[downloadRecordsKey]).toMutableList()
            // Only the first record with this uuid is updated; an unknown uuid leaves the records
            // unchanged.
            val idx = current.indexOfFirst { it.uuid == uuid }
            if (idx >= 0) current[idx] = current[idx].copy(status = status, errorMsg = errorMsg)
            // The list is always rewritten, so any lines the parser dropped are removed from
            // storage here.
            prefs[downloadRecordsKey] = current.joinToString("\n") { serializeRecord(it) }
        }
    }

    /**
     * Any field written here must be read back in parseDownloadRecords; fields read with opt*
     * defaults stay readable when stored without them, e.g. a missing status reads as "active".
     */
    private fun serializeRecord(r: DownloadRecord): String {
        val obj = JSONObject()
        obj.put("uuid",           r.uuid)
        obj.put("title",          r.title)
        obj.put("ytUrl",          r.ytUrl)
        obj.put("qualityCode",    r.qualityCode)
        obj.put("isAudio",        r.isAudio)
        obj.put("bitrateKbps",    r.bitrateKbps)
        // Stored as a double and narrowed back to Float on parse.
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

    /**
     * Storage format is one JSON object per line. Lines not starting with "{" are skipped, and a
     * line that fails to parse or lacks a required field is dropped alone, so one bad entry never
     * hides the rest.
     */
    private fun parseDownloadRecords(raw: String?): List<DownloadRecord> =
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

    private val watchHistoryKey = stringPreferencesKey("watch_history")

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
            // The older copy of this videoId was removed above, so viewing a video again moves it
            // to the front. With 60 stored entries and a new id, 61 are built and the oldest is
            // dropped.
            val updated = (listOf(entry) + current).take(maxWatchHistory)
            prefs[watchHistoryKey] = updated.joinToString("\n") { serializeWatchHistoryEntry(it) }
        }
    }

    suspend fun clearWatchHistory() {
        // A blank value has no "{" lines, so it parses to an empty list.
        context.dataStore.edit { prefs -> prefs[watchHistoryKey] = "" }
    }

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

    private fun parseWatchHistory(raw: String?): List<WatchHistoryEntry> =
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

    private val autoScanEpochKey = longPreferencesKey("last_auto_scan_epoch")

    /** Epoch ms of the last auto-scan. */
    val lastAutoScanEpoch: Flow<Long> = context.dataStore.data.map { prefs ->
        prefs[autoScanEpochKey] ?: 0L
    }

    /**
     * Readers see 0 until this is first called.
     */
    suspend fun setLastAutoScanEpoch(epochMs: Long) {
        context.dataStore.edit { it[autoScanEpochKey] = epochMs }
    }

    companion object
}
