package com.garsario.ui.compare

/** عنصر مع مستوى العمق للعرض */
data class TreeEntry(
    val item: CompareItem,
    val depth: Int,
)
