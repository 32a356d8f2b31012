/*
 * Carries a URL and its download, compression, speed and silence options as one kotlinx-serialized
 * object.
 */
package com.garsario.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only downloadType and removeSilence are renamed, to snake_case JSON keys; other fields keep
 * their property names.
 */
@Serializable
data class YoutubeAnalyzeRequest(
    val url: String,
    @SerialName("download_type") val downloadType: String,
    val compression: String,
    val speed: Float,
    @SerialName("remove_silence") val removeSilence: String
)
