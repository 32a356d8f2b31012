package com.garsario.data.prefs

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class SettingsStore(private val context: Context) {
    // ── Ad pacing ─────────────────────────────────────────────
    private val adLastShownKey: Preferences.Key<Int>           = intPreferencesKey("ad_last_shown_secs")
    private val adLastShownEndKey: Preferences.Key<Int>        = intPreferencesKey("ad_last_shown_end")
    private val adRotationKey: Preferences.Key<Int>            = intPreferencesKey("ad_rotation")
    private val adDoneCountKey: Preferences.Key<Int>           = intPreferencesKey("ad_done_count")
    private val adLastShownAtMsKey: Preferences.Key<Long>      = longPreferencesKey("ad_last_shown_at_ms")
    private val adFrequencyMultiplierKey: Preferences.Key<Int> = intPreferencesKey("ad_freq_mult")
    // ── YouTube search ────────────────────────────────────────
    private val ytSearchHistoryKey: Preferences.Key<String> = stringPreferencesKey("yt_search_history")

    suspend fun setAdLastShown(v: Int) {
        context.dataStore.edit { it[adLastShownKey] = v }
    }

    val adLastShownEnd: Flow<Int> = context.dataStore.data.map { it[adLastShownEndKey] ?: -1 }
    suspend fun setAdLastShownEnd(v: Int) {
        context.dataStore.edit { it[adLastShownEndKey] = v }
    }

    // Ad pacing
    val adRotation: Flow<Int>        = context.dataStore.data.map { it[adRotationKey] ?: 0 }
    suspend fun bumpAdRotation()     { context.dataStore.edit { it[adRotationKey] = (it[adRotationKey] ?: 0) + 1 } }

    val adDoneCount: Flow<Int>       = context.dataStore.data.map { it[adDoneCountKey] ?: 0 }
    suspend fun bumpAdDoneCount()    { context.dataStore.edit { it[adDoneCountKey] = (it[adDoneCountKey] ?: 0) + 1 } }

    val adLastShownAtMs: Flow<Long>  = context.dataStore.data.map { it[adLastShownAtMsKey] ?: 0L }
    suspend fun setAdLastShownAtMs(v: Long) { context.dataStore.edit { it[adLastShownAtMsKey] = v } }

    val adFrequencyMultiplier: Flow<Int> = context.dataStore.data.map { it[adFrequencyMultiplierKey] ?: 1 }
    suspend fun setAdFrequencyMultiplier(v: Int) {
        context.dataStore.edit { it[adFrequencyMultiplierKey] = v.coerceIn(1, 5) }
    }

    // ── YouTube Search History ────────────────────────────────────────
    // Stored as one newline-separated string, newest first.
    val ytSearchHistory: Flow<List<String>> = context.dataStore.data.map { prefs ->
        prefs[ytSearchHistoryKey]?.split('\n')?.filter { it.isNotBlank() } ?: emptyList()
    }

    suspend fun addYtSearchHistory(query: String) {
        val q = query.trim(); if (q.isBlank()) return
        context.dataStore.edit { prefs ->
            val current = prefs[ytSearchHistoryKey]?.split('\n')
                ?.filter { it.isNotBlank() } ?: emptyList()
            // Move the query to the front, dropping any earlier copies, and keep the newest 20
            val updated = (listOf(q) + current.filter { it != q }).take(20)
            prefs[ytSearchHistoryKey] = updated.joinToString("\n")
        }
    }

    suspend fun removeYtSearchHistory(query: String) {
        context.dataStore.edit { prefs ->
            val current = prefs[ytSearchHistoryKey]?.split('\n')
                ?.filter { it.isNotBlank() } ?: emptyList()
            prefs[ytSearchHistoryKey] = current.filter { it != query }.joinToString("\n")
        }
    }

}
