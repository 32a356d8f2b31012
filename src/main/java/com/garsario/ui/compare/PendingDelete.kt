package com.garsario.ui.compare

/** عنصر بانتظار الحذف من المجلد A أو B */
data class PendingDelete(
    val item: CompareItem,
    val fromA: Boolean,
)
