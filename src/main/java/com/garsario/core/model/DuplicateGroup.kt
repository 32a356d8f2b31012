package com.garsario.core.model

// ── نماذج مراكز الصيانة ──────────────────────────────────────────────────

/** مجموعة ملفات متكررة */
data class DuplicateGroup(
    val id: String,
    val entries: List<HistoryEntry>,
    val reason: String,           // سبب اعتبارها مكررة
)
