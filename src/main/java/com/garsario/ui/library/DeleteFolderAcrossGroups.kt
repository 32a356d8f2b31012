package com.garsario.ui.library

import com.garsario.core.model.DuplicateGroup
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.update

/**
 * Deletes all files inside one folder across every duplicate group.
 * Guard: a group whose entries all lie in that folder is left untouched.
 */
internal suspend fun LibraryIssuesViewModel.deleteAcrossGroups(
    groups: List<DuplicateGroup>, folderKey: String
) {
    val targets = groups.flatMap { g ->
        val inFolder = g.entries.filter { it.subFolder.ifBlank { "" } == folderKey }
        // If every entry sits in this folder, deleting them would leave no copy, so the group is
        // skipped.
        if (inFolder.size >= g.entries.size) emptyList() else inFolder // keep group intact
    }
    // A set, so a path listed in two groups is deleted once.
    val paths = targets.map { it.localPath }.toSet()
    if (paths.isEmpty()) return
    withContext(Dispatchers.IO) {
        paths.forEach { runCatching { File(it).delete() } }
        paths.forEach { store.deleteEntry(it) }
    }
    // Groups left with one entry or fewer are no longer duplicates and are dropped.
    _issues.update { prev ->
        prev?.copy(duplicates = prev.duplicates.map { d ->
            d.copy(entries = d.entries.filter { it.localPath !in paths })
        }.filter { it.entries.size > 1 })
    }
    graph.libraryIssues.value = _issues.value
    _message.value = "✓ حُذف ${targets.size} ملف من مجلد \"${folderKey.ifBlank { "الرئيسي" }}\""
}
