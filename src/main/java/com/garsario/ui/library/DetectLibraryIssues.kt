/*
 * Hands history entries and dismissed duplicate keys to LibraryIssueDetector and returns its
 * result unchanged.
 */
package com.garsario.ui.library

import com.garsario.core.model.HistoryEntry
import com.garsario.core.model.LibraryIssues
import com.garsario.data.history.LibraryIssueDetector

internal fun detectLibraryIssues(
    entries: List<HistoryEntry>,
    dismissedKeys: Set<String>,
): LibraryIssues = LibraryIssueDetector.detect(entries, dismissedKeys)
