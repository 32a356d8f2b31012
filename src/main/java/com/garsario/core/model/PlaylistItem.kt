/*
 * Serializable playlist entry; durationSeconds and fileSizeBytes default to 0 when omitted.
 */
package com.garsario.core.model

import kotlinx.serialization.Serializable

@Serializable
data class PlaylistItem(
    val videoId: String,
    val title: String,
    val thumbnailUrl: String,
    val duration: String,
    val durationSeconds: Long = 0,
    val fileSizeBytes: Long = 0,
)
