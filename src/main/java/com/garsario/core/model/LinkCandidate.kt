/*
 * Holds one history entry matched to a video, with a confidence score that yields a truncated
 * percentage and a three-tier label.
 */
package com.garsario.core.model

/** المرشح الواحد: يربط عنصر سجلّك بأفضل مطابقة على يوتيوب. */
data class LinkCandidate(
    val entry: HistoryEntry,
    val videoId: String,
    val ytUrl: String,
    val matchedTitle: String,
    val channelName: String,
    val confidence: Double,
    val matchType: MatchType,
    val playlistId: String = "",
    val playlistTitle: String = "",
    val playlistIndex: Int = 0,
    /** لتأكيد يدوي */
    val confirmed: Boolean = true,
    val ytDurationSeconds: Long = 0
) {
    /**
     * Truncates toward zero, so 0.759 becomes 75.
     */
    val confidencePct: Int get() = (confidence * 100).toInt()
    /**
     * Bounds are inclusive: exactly 0.75 is high and exactly 0.50 is medium.
     */
    val confidenceLabel: String get() = when {
        confidence >= 0.75 -> "مرتفع"
        confidence >= 0.50 -> "متوسط"
        else -> "منخفض"
    }
}
