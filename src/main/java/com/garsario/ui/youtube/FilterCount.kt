package com.garsario.ui.youtube

/**
 * Holds separate counts of files and folders.
 */
private data class FilterCount(val files: Int, val folders: Int)
