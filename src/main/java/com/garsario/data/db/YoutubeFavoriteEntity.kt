package com.garsario.data.db

/**
 * Only videoId is required; equality compares every field, savedAt included.
 */
data class YoutubeFavoriteEntity(
    val videoId: String,
    val title: String = "",
    val ytUrl: String = "",
    val thumbnailUrl: String = "",
    val isPlaylist: Boolean = false,
    val channelName: String = "",
    val savedAt: Long = 0L
)
