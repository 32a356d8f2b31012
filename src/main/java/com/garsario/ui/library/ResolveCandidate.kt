/*
 * Resolves an entry to a candidate, or returns null if the resolver throws anything.
 */
package com.garsario.ui.library

import com.garsario.core.model.HistoryEntry
import com.garsario.core.model.LinkCandidate

internal suspend fun SmartLinkViewModel.resolveCandidate(entry: HistoryEntry): LinkCandidate? = try {
    resolver.resolveEntry(entry)
} catch (_: Throwable) {
    null
}
