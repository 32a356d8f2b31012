package com.garsario.ui.scan

/** A szkennelő képernyő állapota. */
data class ScanUiState(
    val folderName: String = "",
    val scanning: Boolean = false,
    val scanned: Boolean = false,
    val groups: List<ScanGroup> = emptyList(),
    val totalFiles: Int = 0,
    val totalSize: Long = 0L,
    val thresholdKbps: Int = 96,
    val targetKbps: Int = 32,
    val savedAt: Long = 0L
)
