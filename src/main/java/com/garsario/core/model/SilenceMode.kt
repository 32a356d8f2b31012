/*
 * Silence-handling levels pairing an Arabic label with the fraction of duration expected to be
 * saved, e.g. BALANCED at 0.15.
 */
package com.garsario.core.model

enum class SilenceMode(
    val arabicLabel: String,
    val timeSavingFactor: Float,
    val hint: String,
) {
    DISABLED("معطّل", 0.0f, "بدون معالجة"),
    CONSERVATIVE("محافظ", 0.05f, "تقليص ~5% من المدة"),
    BALANCED("متوازن", 0.15f, "تقليص ~15% من المدة"),
    AGGRESSIVE("قوي", 0.30f, "تقليص ~30% من المدة"),
}
