package com.garsario.ui.scan

/** A szkennelő képernyő állapota. */
data class ScanUiState(
    val folderName: String = "",
    val scanning: Boolean = false,
    val done: Boolean = false,
    val groups: List<ScanGroup> = emptyList(),
    val totalFiles: Int = 0,
    val totalBytes: Long = 0L,
    val thresholdKbps: Int = 96,
    val targetKbps: Int = 32,
    val restoredAt: Long = 0L
)
