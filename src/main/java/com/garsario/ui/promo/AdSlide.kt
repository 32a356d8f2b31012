/*
 * One slide of a creative: its media URL and a seconds count.
 */
package com.garsario.ui.promo

data class AdSlide(val url: String, val seconds: Int)
