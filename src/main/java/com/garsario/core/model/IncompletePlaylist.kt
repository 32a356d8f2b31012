/*
 * A playlist folder with its history entries and missing numbers; folderPath defaults to empty.
 */
package com.garsario.core.model

data class IncompletePlaylist(
    val subFolder: String,
    val ytPlaylistUrl: String,
    val downloadedCount: Int,
    val missingNumbers: List<Int>,   // أرقام ناقصة
    val entries: List<HistoryEntry>,
    val folderPath: String = "",
)
