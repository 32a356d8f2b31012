package com.garsario.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Search history — frequency and recency ranked search cache.
 */
@Entity(tableName = "search_queries", indices = [Index("count"), Index("lastSearchedAt")])
data class SearchQueryEntity(
    @PrimaryKey val key: String,
    val query: String,                        // original form for display
    val source: String = "library",
    val count: Int = 1,                       // frequency sort key
    val lastSearchedAt: Long = 0L,            // recency sort key
)
