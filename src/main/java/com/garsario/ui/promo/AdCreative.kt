/*
 * Holds one ad creative: its id, name, link and slides.
 */
package com.garsario.ui.promo

data class AdCreative(val id: String, val name: String, val link: String, val slides: List<AdSlide>)
