package com.garsario.ui.compare

// ============================================================================
// نماذج
// ============================================================================

/** SAME hides the items that are the same on both sides. */
enum class CompareFilter { ALL, ONLY_A, ONLY_B, DIFF, SAME }

/** The screen's name for [CompareFilter]. */
typealias FilterMode = CompareFilter
