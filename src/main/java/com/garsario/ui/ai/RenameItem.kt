package com.garsario.ui.ai

// ============================================================================
// نموذج — إعادة تسمية ذكية
// ============================================================================

data class RenameItem(
    val uri: String,
    val original: String,   // الاسم الأصلي
    val suggested: String,  // الاسم المقترح
    val selected: Boolean = true,
)
