/*
 * Converts an ad plan between its stored string and the editable form state. parseAdPlanForm
 * accepts three shapes: a JSON object with timing flags and an "ads" array, a JSON array of bare
 * entries, or a plain non-blank string used as one slide URL. toJson writes only the object shape
 * with the same short keys, so a plan read from another shape is saved back as an object. A failed
 * object parse gives the default plan, and a failed array parse gives no creatives.
 * newAdCreativeForm supplies ids for creatives added later.
 */
package com.garsario.ui.admin

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

data class AdPlanForm(
    val onOpen: Boolean = true,
    val onStart: Boolean = false,
    val onEnd: Boolean = false,
    val onReturn: Boolean = false,
    val showName: Boolean = false,
    val creatives: List<AdCreativeForm> = emptyList(),
)

fun newAdCreativeForm(): AdCreativeForm =
    AdCreativeForm(id = newCreativeId())

private fun newCreativeId(): String {
    /**
     * Both parts are base-36 text joined with no separator; for example, a random value of 35
     * becomes "z" and 99999 becomes "255r".
     */
    val timePart = System.currentTimeMillis().toString(36)
    val randomPart = (0..99999).random().toString(36)
    return "ad_$timePart$randomPart"
}

fun parseAdPlanForm(raw: String): AdPlanForm {
    // Trimming first lets leading whitespace still match the "{" or "[" checks.
    val t = raw.trim()
    if (t.startsWith("{")) {
        return runCatching {
            val o = Json.parseToJsonElement(t).jsonObject
            // Any one of these keys switches to per-event timing, and each missing one then reads
            // as false; onReturn does not count here.
            val hasNewTimings = o.containsKey("onOpen") ||
                o.containsKey("onStart") ||
                o.containsKey("onEnd")
            var onOpen = if (hasNewTimings) parseBooleanField(o, "onOpen", false) else true
            var onStart = if (hasNewTimings) parseBooleanField(o, "onStart", false) else false
            var onEnd = if (hasNewTimings) parseBooleanField(o, "onEnd", false) else false
            // Without per-event keys, fall back to the single "before" flag, or to showing on open.
            if (!hasNewTimings && o.containsKey("before")) {
                // With "before" true this gives onStart true and onEnd false; a missing or
                // non-boolean value counts as true.
                val before = parseBooleanField(o, "before", true)
                onStart = before
                onEnd = !before
                onOpen = false
            }
            AdPlanForm(
                onOpen = onOpen,
                onStart = onStart,
                onEnd = onEnd,
                onReturn = parseBooleanField(o, "onReturn", false),
                showName = parseBooleanField(o, "showName", false),
                creatives = (o["ads"]?.jsonArray ?: emptyList()).mapIndexed { i, el ->
                    val ao = el.jsonObject
                    AdCreativeForm(
                        id = (ao["id"]?.jsonPrimitive?.content?.trim().orEmpty()).ifBlank { "ad$i" },
                        name = ao["name"]?.jsonPrimitive?.content?.trim().orEmpty(),
                        link = ao["l"]?.jsonPrimitive?.content?.trim().orEmpty(),
                        slides = (ao["slides"]?.jsonArray ?: emptyList()).map { sl ->
                            val so = sl.jsonObject
                            AdSlideForm(
                                url = so["u"]?.jsonPrimitive?.content?.trim().orEmpty(),
                                seconds = so["d"]?.jsonPrimitive?.content?.toIntOrNull() ?: 0,
                            )
                        }.ifEmpty { listOf(AdSlideForm()) },
                    )
                },
            )
        }.getOrDefault(AdPlanForm())
    }
    if (t.startsWith("[")) {
        val list = runCatching {
            (Json.parseToJsonElement(t) as JsonArray).mapIndexed { _, el ->
                val ao = el.jsonObject
                val url = (ao["u"] ?: ao["url"])?.jsonPrimitive?.content?.trim().orEmpty()
                val link = (ao["l"] ?: ao["link"])?.jsonPrimitive?.content?.trim().orEmpty()
                AdCreativeForm(
                    id = newCreativeId(),
                    name = "",
                    link = link,
                    slides = listOf(AdSlideForm(url = url, seconds = 0)),
                )
            }
        }.getOrDefault(emptyList())
        return AdPlanForm(creatives = list)
    }
    // Non-JSON text is taken whole as the URL of one slide.
    return if (t.isBlank()) {
        AdPlanForm()
    } else {
        AdPlanForm(
            creatives = listOf(
                AdCreativeForm(
                    id = newCreativeId(),
                    name = "",
                    link = "",
                    slides = listOf(AdSlideForm(url = t, seconds = 0)),
                ),
            ),
        )
    }
}

private fun parseBooleanField(o: JsonObject, key: String, default: Boolean): Boolean =
    o[key]?.jsonPrimitive?.content?.toBooleanStrictOrNull() ?: default

fun AdPlanForm.toJson(): String =
    buildJsonObject {
        put("onOpen", onOpen)
        put("onStart", onStart)
        put("onEnd", onEnd)
        put("onReturn", onReturn)
        put("showName", showName)
        put(
            "ads",
            buildJsonArray {
                creatives.forEach { c ->
                    add(
                        buildJsonObject {
                            put("id", c.id)
                            put("name", c.name)
                            put("l", c.link)
                            put(
                                "slides",
                                buildJsonArray {
                                    // Slides with a blank URL are dropped, so a creative can be
                                    // saved with an empty array, which parsing turns back into one
                                    // empty slide.
                                    c.slides.filter { it.url.isNotBlank() }.forEach { s ->
                                        add(
                                            buildJsonObject {
                                                put("u", s.url)
                                                put("d", s.seconds)
                                            },
                                        )
                                    }
                                },
                            )
                        },
                    )
                }
            },
        )
    }.toString()
