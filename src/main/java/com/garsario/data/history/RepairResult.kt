package com.garsario.data.history

/**
 * نتيجة إصلاح المكتبة.
 */
data class RepairResult(
    val checked: Int = 0,
    val repaired: Int = 0,
    val stillMissing: Int = 0,
)
