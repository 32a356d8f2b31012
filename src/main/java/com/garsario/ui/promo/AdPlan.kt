package com.garsario.ui.promo

/** Plan-level config. */
data class AdPlan(
    val onOpen: Boolean,
    val onStart: Boolean,
    val onEnd: Boolean,
    val onReturn: Boolean,
    val showName: Boolean,
    val creatives: List<AdCreative>,
)

/**
 * The plan in [raw], as the admin's config tab writes it (AdPlanForm's keys: onOpen, onStart, onEnd, onReturn,
 * showName, ads[{id, name, l, slides[{u, d}]}]; a bare list or a single image URL as older configs hold).
 * Slides without a URL are dropped, and creatives left without slides.
 */
fun parseAdPlan(raw: String): AdPlan = com.garsario.ui.admin.parseAdPlanForm(raw).let { f ->
    AdPlan(
        f.onOpen, f.onStart, f.onEnd, f.onReturn, f.showName,
        f.creatives.map { c -> AdCreative(c.id, c.name, c.link, c.slides.filter { it.url.isNotBlank() }.map { AdSlide(it.url, it.seconds) }) }
            .filter { it.slides.isNotEmpty() },
    )
}
