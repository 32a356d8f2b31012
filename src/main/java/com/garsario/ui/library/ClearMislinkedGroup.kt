package com.garsario.ui.library

import com.garsario.core.model.DuplicateGroup
import kotlinx.coroutines.flow.update

internal suspend fun LibraryIssuesViewModel.clearMislinked(group: DuplicateGroup) {
    // Paths of every entry in the group are collected; the count of these is what the message
    // reports.
    val paths = group.entries.map { it.localPath }
    // Only the links of these files are cleared; the files themselves are not deleted.
    store.clearLinks(paths)
    // The whole group leaves the duplicate list, so it stays hidden until links are rebuilt.
    _issues.update { prev -> prev?.copy(duplicates = prev.duplicates.filter { it.id != group.id }) }
    graph.libraryIssues.value = _issues.value
    _message.value = "✓ أُلغي ربط ${paths.size} ملف — أعد تشغيل الربط الذكي لمطابقتها من جديد"
}
