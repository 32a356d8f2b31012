package com.garsario.ui.compare

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.SortByAlpha
import androidx.compose.material.icons.filled.Storage
import androidx.compose.ui.graphics.vector.ImageVector
import com.garsario.R

/** Order of the list view: by path, largest first, or by status (only A, only B, size differs, same). */
enum class SortMode {
    NAME, SIZE, STATUS;

    fun next(): SortMode = entries[(ordinal + 1) % entries.size]

    fun icon(): ImageVector = when (this) {
        NAME -> Icons.Default.SortByAlpha
        SIZE -> Icons.Default.Storage
        STATUS -> Icons.AutoMirrored.Filled.Sort
    }

    fun labelRes(): Int = when (this) {
        NAME -> R.string.compare_sort_name
        SIZE -> R.string.compare_sort_size
        STATUS -> R.string.compare_sort_status
    }
}

/** Row density of the list view. */
enum class Density { NORMAL, COMPACT }
