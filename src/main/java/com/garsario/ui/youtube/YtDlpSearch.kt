/*
 * Forwards the query to the yt-dlp search with a count of 40.
 */
package com.garsario.ui.youtube

import com.garsario.core.model.YtSearchItem

/** يبحث عبر yt-dlp */
suspend fun ytDlpSearch(model: YoutubeBrowseViewModel, q: String): List<YtSearchItem> {
    return model.ytDlp.search(q, 40)
}
