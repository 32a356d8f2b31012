/*
 * Library sort orders, each carrying a fixed Arabic label string.
 */
package com.garsario.ui.youtube

enum class LibrarySort(val label: String) {
    NEWEST("الأحدث"),
    OLDEST("الأقدم"),
    LARGEST("الأكبر حجمًا"),
    TITLE_AZ("أبجديًا"),
}
