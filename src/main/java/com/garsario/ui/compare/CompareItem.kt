package com.garsario.ui.compare

/**
 * Sizes default to 0, so a side lacking the item reports zero.
 */
data class CompareItem(
    val relativePath: String,
    val name: String,
    val isDirectory: Boolean,
    val status: CompareStatus,
    val sizeA: Long = 0L,
    val sizeB: Long = 0L,
) {
    /** Kind of the file by its name; null for folders. */
    val mediaType: com.garsario.ui.scan.FileType? get() = if (isDirectory) null else com.garsario.ui.scan.FileType.of(name)
}
