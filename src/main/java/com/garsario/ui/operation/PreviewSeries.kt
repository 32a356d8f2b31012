/*
 * Passes root files and existing folder names to SeriesDetector.preview and returns its pair of
 * groups and files unchanged.
 */
package com.garsario.ui.operation

import com.garsario.core.naming.SeriesDetector
import com.garsario.data.saf.MediaRef

/** معاينة تقسيم الأفلام/السلاسل مع أسماء المجلدات الموجودة. */
internal fun groupSeries(
    rootFiles: List<MediaRef>,
    existingFolderNames: List<String>,
): Pair<List<SeriesDetector.SeriesGroup>, List<MediaRef>> {
    return SeriesDetector.preview(rootFiles, existingFolderNames)
}
