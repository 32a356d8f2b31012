/*
 * Holds a user-submitted ad for kotlinx.serialization, with snake_case JSON keys set per property.
 */
package com.garsario.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only email, audio URL and display mode have defaults; every other field must be given.
 */
@Serializable
data class UserAdRequest(
    @SerialName("install_id")   val installId: String,
    val email: String = "",
    val title: String,
    val body: String,
    @SerialName("image_url") val imageUrl: String,
    @SerialName("video_url") val videoUrl: String,
    @SerialName("audio_url") val audioUrl: String = "",
    @SerialName("link_url")  val linkUrl: String,
    @SerialName("display_mode") val displayMode: String = "banner",
)
