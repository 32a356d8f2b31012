/*
 * Pairs a library tree node with its depth level.
 */
package com.garsario.ui.youtube

data class LibraryTreeRow(val node: LibraryTreeNode, val depth: Int)
