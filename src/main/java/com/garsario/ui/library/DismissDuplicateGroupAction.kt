/*
 * Saves a dismissed duplicate group's local paths to the store, then removes that group by id from
 * the displayed issues.
 */
package com.garsario.ui.library

import com.garsario.core.model.DuplicateGroup
import kotlinx.coroutines.flow.update

internal suspend fun LibraryIssuesViewModel.dismissDuplicateGroupAction(group: DuplicateGroup) {
    store.dismissDuplicateGroup(group.entries.map { it.localPath })
    _issues.update { current ->
        current?.copy(duplicates = current.duplicates.filterNot { it.id == group.id })
    }
    // Copies the filtered issues into the shared graph state.
    graph.libraryIssues.value = _issues.value
    _message.value = "✓ لن يُعرض هذا التطابق كتكرار مرة أخرى"
}
