/*
 * Describes one quality choice for a YouTube item, mapped to snake_case JSON keys by
 * kotlinx.serialization.
 */
package com.garsario.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only label must be present; absent keys fall back to zero or empty values.
 */
@Serializable
data class YoutubeQuality(
    val label: String,
    @SerialName("estimated_size")
    val estimatedSize: Long = 0,
    @SerialName("download_url")
    val downloadUrl: String = "",
    @SerialName("youtube_url")
    val youtubeUrl: String = "",
    @SerialName("quality_code")
    val qualityCode: String = "",
    @SerialName("direct_url")
    val directUrl: String = "",
    @SerialName("direct_audio_url")
    val directAudioUrl: String = ""
)
