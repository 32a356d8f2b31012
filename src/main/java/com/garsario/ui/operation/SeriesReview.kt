/*
 * Series review is either Hidden or a preview listing the detected series groups plus the media
 * left ungrouped.
 */
package com.garsario.ui.operation

import com.garsario.core.naming.SeriesDetector
import com.garsario.data.saf.MediaRef

sealed interface SeriesReview {
    data object Hidden : SeriesReview

    data class ShowPreview(
        val groups: List<SeriesDetector.SeriesGroup>,
        val ungrouped: List<MediaRef>,
    ) : SeriesReview
}
