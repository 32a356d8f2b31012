/*
 * Carries a video's id, title, pending audio and quality choice, and an optional existing history
 * entry.
 */
package com.garsario.ui.youtube

import com.garsario.core.model.HistoryEntry

data class DuplicateAlert(
    val videoId: String,
    val title: String,
    val pendingIsAudio: Boolean,
    val pendingQualityCode: String,
    val existingEntry: HistoryEntry? = null,
)
