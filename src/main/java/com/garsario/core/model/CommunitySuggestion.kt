/*
 * Maps snake_case JSON fields onto a suggestion record and turns lists of suggestions into UserAd
 * values, keeping only those whose display mode is not none.
 */
package com.garsario.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults on every property let JSON that lacks any key still decode.
 */
@Serializable
data class CommunitySuggestion(
    val id: Long = 0,
    @SerialName("yt_url") val ytUrl: String = "",
    val title: String = "",
    @SerialName("thumbnail_url") val thumbnailUrl: String = "",
    @SerialName("channel_name") val channelName: String = "",
    val upvotes: Int = 0,
    @SerialName("install_id") val installId: String = "",
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("is_playlist") val isPlaylist: Boolean = false,
    @SerialName("display_mode") val displayMode: String = "none",
)

/**
 * The id is negated, so 5 becomes -5; videoUrl holds ytUrl only for fullscreen non-playlist
 * entries.
 */
fun List<CommunitySuggestion>.toUserAds(): List<UserAd> = filter { it.displayMode != "none" }.map { s ->
    UserAd(
        id = -s.id,
        title = s.title,
        body = s.channelName,
        imageUrl = s.thumbnailUrl,
        videoUrl = if (s.displayMode == "fullscreen" && !s.isPlaylist) s.ytUrl else "",
        linkUrl = s.ytUrl,
        displayMode = s.displayMode
    )
}
