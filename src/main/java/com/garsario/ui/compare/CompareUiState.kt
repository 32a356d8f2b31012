/*
 * Holds one snapshot of the compare screen's state: both folder names and tree URIs, the scan and
 * sync flags, and the compared items.
 */
package com.garsario.ui.compare

import android.net.Uri
import com.garsario.ui.scan.FileType

/**
 * Defaults describe the screen before any scan, with no items, the ALL filter, NAME sort and
 * NORMAL density.
 */
data class CompareUiState(
    val folderNameA: String = "",
    val folderNameB: String = "",
    val scanning: Boolean = false,
    val scanned: Boolean = false,
    val items: List<CompareItem> = emptyList(),
    val filter: CompareFilter = CompareFilter.ALL,
    val savedAt: Long = 0L,
    val syncing: Boolean = false,
    val treeUriA: Uri? = null,
    val treeUriB: Uri? = null,
    val searchQuery: String = "",
    // Empty stands for every type.
    val selectedTypes: Set<FileType> = emptySet(),
    val sortMode: SortMode = SortMode.NAME,
    val density: Density = Density.NORMAL,
)
