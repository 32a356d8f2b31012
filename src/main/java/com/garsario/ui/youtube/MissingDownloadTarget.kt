/*
 * Groups missing items for one folder, with audio and bulk flags.
 */
package com.garsario.ui.youtube

import com.garsario.data.repo.MissingItem

internal data class MissingDownloadTarget(
    val folder: String,
    val isAudio: Boolean,
    val items: List<MissingItem>,
    val isBulk: Boolean,
)
