/*
 * Holds one user-submitted ad record for kotlinx.serialization, mapping Kotlin property names to
 * snake_case JSON keys through SerialName.
 */
package com.garsario.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a JSON object lacking a key still decodes; the show window and
 * interval stay null when absent, while display mode falls back to banner.
 */
@Serializable
data class UserAd constructor(
    val id: Long = 0,
    @SerialName("install_id") val installId: String = "",
    val email: String = "",
    val title: String = "",
    val body: String = "",
    @SerialName("image_url") val imageUrl: String = "",
    @SerialName("video_url") val videoUrl: String = "",
    @SerialName("audio_url") val audioUrl: String = "",
    @SerialName("link_url") val linkUrl: String = "",
    @SerialName("created_at") val createdAt: String = "",
    val active: Boolean = false,
    @SerialName("show_start") val showStart: String? = null,
    @SerialName("show_end") val showEnd: String? = null,
    @SerialName("admin_note") val adminNote: String = "",
    @SerialName("display_mode") val displayMode: String = "banner",
    @SerialName("interval_minutes") val intervalMinutes: Int? = null,
    @SerialName("reports_reviewed") val reportsReviewed: Boolean = false,
)
