package com.garsario.data.db

import androidx.room.Dao
import androidx.room.Query

@Dao
interface SearchQueryDao {

    // ── Get top N queries by frequency for a given source ────────────
    @Query("SELECT * FROM search_queries WHERE source = :source ORDER BY count DESC LIMIT :limit")
    suspend fun topBySource(source: String, limit: Int): List<SearchQueryEntity>

    // ── Upsert — insert or replace with the given count and time ─────
    @Query(
        "INSERT OR REPLACE INTO search_queries (`key`, query, source, count, lastSearchedAt) " +
            "VALUES (:key, :query, :source, :newCount, :now)"
    )
    /**
     * REPLACE deletes any row with the same key and inserts a new one, so count is set rather than
     * added; read getCount first and pass count plus one.
     */
    suspend fun upsert(key: String, query: String, source: String, newCount: Int, now: Long)

    // ── Get count for a specific query ──────────────────────────────
    @Query("SELECT count FROM search_queries WHERE `key` = :key")
    suspend fun getCount(key: String): Int?

    @Query("DELETE FROM search_queries")
    suspend fun clearAll()
}
