/*
 * Defines the Room row kept in the youtube_favorites table for each saved video or playlist.
 */
package com.garsario.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Keyed by videoId, so the table holds at most one row per id; other columns default to empty or
 * zero.
 */
@Entity(tableName = "youtube_favorites")
data class YoutubeFavoriteEntity(
    @PrimaryKey val videoId: String,
    val title: String = "",
    val ytUrl: String = "",
    val thumbnailUrl: String = "",
    val isPlaylist: Boolean = false,
    val channelName: String = "",
    val savedAt: Long = 0L
)
