/*
 * Holds the operation screen's state as one immutable value. Every field has a default, so a bare
 * constructor call gives an empty starting state.
 */
package com.garsario.ui.operation

import com.garsario.core.model.JobParams
import com.garsario.data.saf.MediaRef

data class OperationUiState(
    val folderName: String? = null,
    val files: List<MediaRef> = emptyList(),
    val otherCount: Int = 0,
    val infos: List<FileInfo> = emptyList(),
    val loadingInfos: Boolean = false,
    val loading: Boolean = false,
    val params: JobParams = JobParams(),
    val deselectedUris: Set<String> = emptySet(),
)
