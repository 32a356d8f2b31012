package com.garsario.ui.settings

/**
 * Stato di un upload media.
 */
enum class MediaUploadState { IDLE, UPLOADING, DONE, ERROR }
