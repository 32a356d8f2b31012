/*
 * Immutable value pairing a slide's url text with its seconds count.
 */
package com.garsario.ui.admin

data class AdSlideForm(
    val url: String = "",
    val seconds: Int = 0,
)
