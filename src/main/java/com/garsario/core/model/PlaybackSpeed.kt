/*
 * Speed choices pairing a rate multiplier with a label and hint; at 1.5, playback takes 1/1.5,
 * about 67%, of the time.
 */
package com.garsario.core.model

enum class PlaybackSpeed(
    val value: Float,
    val label: String,
    val hint: String,
) {
    HALF(0.5f, "0.5x", "مدة أطول 2×"),
    SLOW(0.75f, "0.75x", "مدة أطول ~33%"),
    NORMAL(1.0f, "1x", "بدون تغيير في المدة"),
    FAST(1.25f, "1.25x", "تقليص المدة ~20%"),
    FASTER(1.5f, "1.5x", "تقليص المدة ~33%"),
    DOUBLE(2.0f, "2x", "تقليص المدة 50%"),
}
