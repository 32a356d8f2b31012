/*
 * Holds the editable fields of one ad creative, which starts with a single slide.
 */
package com.garsario.ui.admin

data class AdCreativeForm(
    val id: String,
    val name: String = "",
    val link: String = "",
    val slides: List<AdSlideForm> = listOf(AdSlideForm()),
)
