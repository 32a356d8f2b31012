package com.garsario.ui.library

import com.garsario.data.repo.MissingCheckOutcome

/** State of the "missing items" sheet for one folder. */
data class MissingItemsSheetState(
    val folderName: String,
    val outcome: MissingCheckOutcome,
    // Video ids already queued for download.
    val queuedVideoIds: Set<String> = emptySet(),
    val checking: Boolean = false,
    val fetchedAtMs: Long = 0L
)
