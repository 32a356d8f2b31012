/*
 * Holds the rename screen's state: folder, name prefix, pattern, candidate items, a loading flag
 * and a message.
 */
package com.garsario.ui.ai

data class RenameUiState(
    val folderName: String? = null,
    val prefix: String = "الحلقة",
    val pattern: String = "",
    val items: List<RenameItem> = emptyList(),
    val loading: Boolean = false,
    val message: String? = null,
)
