/*
 * Records one watched video; only videoId, title and viewedAtMs are required, while other fields
 * default to empty.
 */
package com.garsario.core.model

data class WatchHistoryEntry(
    val videoId: String,
    val title: String,
    val thumbnailUrl: String = "",
    val channelName: String = "",
    val viewCountStr: String = "",
    val publishedStr: String = "",
    val viewedAtMs: Long,
)
