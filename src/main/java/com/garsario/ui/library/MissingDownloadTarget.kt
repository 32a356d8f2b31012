package com.garsario.ui.library

import com.garsario.data.repo.MissingItem

/** Missing items to queue for download, and whether this is a bulk request. */
internal data class MissingDownloadTarget(
    val items: List<MissingItem>,
    val isBulk: Boolean
)
