/*
 * A file or directory at a relative path, with optional size and absolute path.
 */
package com.garsario.ui.youtube

data class LibraryTreeNode(
    val relativePath: String,
    val name: String,
    val isDirectory: Boolean,
    val sizeBytes: Long = 0L,
    val absolutePath: String = "",
)
