package com.garsario.ui.library

import java.io.File

/**
 * Runs on the caller's dispatcher, unlike the folder-wide delete, which switches to IO.
 */
internal suspend fun LibraryIssuesViewModel.deleteFolderGroupPaths(paths: Set<String>) {
    // Delete the files and their history entries.
    paths.forEach { runCatching { File(it).delete() } }
    // Results of deleteEntry are ignored; file failures are swallowed too.
    paths.forEach { store.deleteEntry(it) }
}
