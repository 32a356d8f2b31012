package com.garsario.ui.compare

/**
 * savedAt of 0 means nothing saved yet; scanned stays false before any scan.
 */
data class CompareUiState(
    val folderNameA: String = "",
    val folderNameB: String = "",
    val scanning: Boolean = false,
    val scanned: Boolean = false,
    val items: List<CompareItem> = emptyList(),
    val filter: CompareFilter = CompareFilter.ALL,
    val savedAt: Long = 0L,
)
