package com.garsario.data.prefs

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import java.util.UUID

/**
 * A top-level delegate gives one DataStore for the "settings" file in the process.
 */
private val Context.dataStore by preferencesDataStore(name = "settings")

class SettingsStore(private val context: Context) {

        private val providerKey = stringPreferencesKey("ai_provider")
    private val apiKeyKey   = stringPreferencesKey("ai_api_key")

    val aiProvider: Flow<String> =
        context.dataStore.data.map { it[providerKey] ?: "openai" }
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

    suspend fun savePreset(name: String, json: String) {
        context.dataStore.edit { prefs ->
            val current = parsePresets(prefs[presetsKey]).toMutableMap()
            // LRU: remove first if exists, re-insert at end (most recent)
            current.remove(name)
            // Removing first moves an existing name to the end of the insertion-ordered map, so
            // re-saving a preset marks it as the newest.
            current[name] = json
            // Keep only last 20 presets (LRU cap)
            val capped = current.entries.toList().takeLast(20)
            // Stored as one name-tab-json line per preset, so names must not contain a tab or
            // newline and json must not contain a newline.
            prefs[presetsKey] = capped.joinToString("\n") { "${it.key}\t${it.value}" }
        }
    }

    suspend fun deletePreset(name: String) {
        context.dataStore.edit { prefs ->
            val current = parsePresets(prefs[presetsKey]).toMutableMap()
            current.remove(name)
            prefs[presetsKey] = current.entries.joinToString("\n") { "${it.key}\t${it.value}" }
        }
    }

    private fun parsePresets(raw: String?): Map<String, String> {
        if (raw == null) return emptyMap()
        return raw.lineSequence()
            .filter { it.contains('\t') }
            .associate { it.substringBefore('\t') to it.substringAfter('\t') }
    }

    // ---- Stable install id ---------------------------------------------------
    private val installIdKey = stringPreferencesKey("install_id")
    private val analyticsKey = androidx.datastore.preferences.core.booleanPreferencesKey("analytics_enabled")
    private val privacyKey = androidx.datastore.preferences.core.booleanPreferencesKey("privacy_accepted")

    // Returns the stored id, or creates and persists a new random one on first use.
    suspend fun installId(): String {
        val prefs = context.dataStore.data.first()
        // An existing id is returned without writing.
        prefs[installIdKey]?.let { return it }
        val id = UUID.randomUUID().toString()
        context.dataStore.edit { it[installIdKey] = id }
        return id
    }

    val analyticsEnabled: Flow<Boolean> = context.dataStore.data.map { it[analyticsKey] ?: false }

    suspend fun setAnalyticsEnabled(on: Boolean) {
        context.dataStore.edit { it[analyticsKey] = on }
    }

    val privacyAccepted: Flow<Boolean> = context.dataStore.data.map { it[privacyKey] ?: false }

    suspend fun setPrivacyAccepted(v: Boolean) {
        context.dataStore.edit { it[privacyKey] = v }
    }

    // ---- Ad cadence ---------------------------------------------------------
    private val adOpCountKey = androidx.datastore.preferences.core.intPreferencesKey("ad_op_count")
    private val adLastShownKey = androidx.datastore.preferences.core.intPreferencesKey("ad_last_shown")

    val adOpCount: Flow<Int> = context.dataStore.data.map { it[adOpCountKey] ?: 0 }
    val adLastShown: Flow<Int> = context.dataStore.data.map { it[adLastShownKey] ?: 0 }

    suspend fun bumpAdOpCount() {
        // Reading and incrementing inside edit keeps concurrent bumps from losing counts.
        context.dataStore.edit { it[adOpCountKey] = (it[adOpCountKey] ?: 0) + 1 }
    }

}
