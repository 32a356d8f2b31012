/*
 * Groups downloads under one name, splitting them into active work, completed, paused, failed and
 * pending lists.
 */
package com.garsario.ui.youtube

import androidx.work.WorkInfo
import com.garsario.core.model.CompletedItem
import com.garsario.core.model.DownloadRecord

/**
 * Callers may omit failed and pending items; both default to empty lists.
 */
internal data class DownloadGroup(
    val name: String,
    val activeItems: List<WorkInfo>,
    val completedItems: List<CompletedItem>,
    val pausedItems: List<DownloadRecord>,
    val failedItems: List<DownloadRecord> = emptyList(),
    val pendingItems: List<DownloadRecord> = emptyList(),
)
