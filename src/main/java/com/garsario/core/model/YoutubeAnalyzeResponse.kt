/*
 * Carries a decoded analysis result for a video or playlist; snake_case JSON keys map onto
 * camelCase properties through @SerialName.
 */
package com.garsario.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class YoutubeAnalyzeResponse(
    val title:         String              = "",
    val thumbnail:     String              = "",
    val duration:      Long                = 0,
    val type:          String              = "video",
    @SerialName("channel_name")
    val channelName:   String              = "",
    @SerialName("playlist_name")
    val playlistName:  String              = "",
    @SerialName("total_items")
    val totalItems:    Int                 = 0,
    val qualities:     List<YoutubeQuality> = emptyList(),
    val authorName:    String              = "",
    val items:         List<PlaylistItem>   = emptyList(),
)
