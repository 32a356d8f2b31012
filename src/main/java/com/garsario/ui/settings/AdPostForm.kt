/*
 * Holds an ad post's text, media links and display mode together with its posting and media-upload
 * status in one immutable value.
 */
package com.garsario.ui.settings

/**
 * Defaults give a blank form: empty strings, banner mode, IDLE states and no messages.
 */
data class AdPostForm(
    val email: String = "",
    val title: String = "",
    val body: String = "",
    val imageUrl: String = "",
    val videoUrl: String = "",
    val audioUrl: String = "",
    val linkUrl: String = "",
    val displayMode: String = "banner",
    val adState: AdPostState = AdPostState.IDLE,
    val statusMessage: String? = null,
    val mediaUploadState: MediaUploadState = MediaUploadState.IDLE,
    val mediaUploadError: String? = null,
)
