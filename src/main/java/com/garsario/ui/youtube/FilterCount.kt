/*
 * Pairs a file count with a folder count, both plain Ints.
 */
package com.garsario.ui.youtube

internal data class FilterCount(val files: Int, val folders: Int)
