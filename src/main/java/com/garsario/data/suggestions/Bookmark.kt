/*
 * Immutable record of a saved URL and title; the other fields have defaults when omitted.
 */
package com.garsario.data.suggestions

data class Bookmark(
    val ytUrl: String,
    val title: String,
    val thumbnailUrl: String = "",
    val channelName: String = "",
    val addedAt: String = "",
    val isPlaylist: Boolean = false
)
