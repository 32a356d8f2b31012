/*
 * Holds the duplicate-scan screen state: progress flags, three lists of suspected duplicate
 * groups, and when results were saved.
 */
package com.garsario.ui.dup

data class DupUiState(
    val folderName: String = "",
    val scanning: Boolean = false,
    val scanned: Boolean = false,
    val fileGroups: List<DupGroup> = emptyList(),
    val folderGroups: List<DupGroup> = emptyList(),
    val similarNameGroups: List<DupGroup> = emptyList(),
    /** طابع وقت الحفظ (0 إن لا يوجد). */
    val savedAt: Long = 0L,
)
