/*
 * Holds one downloaded item's record as an immutable value that kotlinx.serialization can encode
 * and decode.
 */
package com.garsario.core.model

import kotlinx.serialization.Serializable

/**
 * Decoding fails if any field without a default, such as qualityCode or downloadedAt, is missing;
 * fields with defaults may be absent.
 */
@Serializable
data class HistoryEntry(
    val videoId: String,
    val title: String,
    val ytUrl: String,
    val filename: String,
    val localPath: String,
    val durationSeconds: Long = 0L,
    val sizeBytes: Long = 0L,
    val qualityCode: String,
    val isAudio: Boolean,
    val downloadedAt: String,
    val subFolder: String = "",
    val source: String = "youtube",
    val isFavorite: Boolean = false,
    val ignored: Boolean = false,
    val playlistIndex: Int = 0,
    val playlistUrl: String = "",
    val manuallyLinked: Boolean = false,
)
