package com.garsario.ui.dup

/** مجموعة يُشتبه أنها عناصر مكررة. */
data class DupGroup(
    val items: List<DupEntry>,
    val isFolder: Boolean,
)
