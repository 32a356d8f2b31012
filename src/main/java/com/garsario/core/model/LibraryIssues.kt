/*
 * Collects duplicate groups and incomplete playlists, and both lists are empty by default.
 */
package com.garsario.core.model

data class LibraryIssues(
    val duplicates: List<DuplicateGroup> = emptyList(),
    val incompletePlaylists: List<IncompletePlaylist> = emptyList(),
) {
    /**
     * Playlists with no missing numbers are not counted, so 2 duplicate groups plus 1 playlist
     * with gaps gives 3.
     */
    val totalCount: Int get() =
        duplicates.size + incompletePlaylists.count { it.missingNumbers.isNotEmpty() }
}
