/*
 * Turns YouTube URLs, page HTML and InnerTube JSON responses into IDs, numbers and YtSearchItem
 * values. The small helpers pull IDs from URLs, convert clock strings to seconds, read the visitor
 * data value from HTML and estimate audio size. collectSearchItems and collectSearchItemsArray
 * walk a JSON tree depth-first and pass each recognised renderer object to an extract function,
 * which appends at most one item to the caller's shared list. Every walker and extractor checks
 * out.size against max first, so nothing is added once the list holds max items, and list order
 * follows traversal order.
 */
package com.garsario.data.repo

import com.garsario.core.model.ItemType
import com.garsario.core.model.YtSearchItem
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

fun extractYoutubeVideoId(url: String): String? =
    Regex("(?:youtu\\.be/|[?&]v=|/embed/|/shorts/)([a-zA-Z0-9_-]{11})")
        .find(url)?.groupValues?.getOrNull(1)

/**
 * MIX(RD…) 는 null. 일반 list= 만 반환.
 */
fun extractYoutubePlaylistId(url: String): String? {
    // Only the first list= parameter is read, so if it starts with RD the result is null even when
    // a later list= parameter exists.
    val id = Regex("[?&]list=([a-zA-Z0-9_-]+)").find(url)?.groupValues?.getOrNull(1) ?: return null
    return id.takeIf { !it.startsWith("RD") }
}

/** "mm:ss" or "h:mm:ss" → seconds. */
fun parseDurationStr(text: String): Long {
    // Parts that are not numbers are dropped rather than failing, so "1:xx:30" becomes [1, 30] and
    // reads as 90 seconds. "1:02:03" gives 3723, and one part or four parts give 0.
    val parts = text.trim().split(":").mapNotNull { it.toLongOrNull() }
    return when (parts.size) {
        2 -> parts[0] * 60 + parts[1]
        3 -> parts[0] * 3600 + parts[1] * 60 + parts[2]
        else -> 0L
    }
}

fun parseVisitorDataFromHtml(html: String): String? {
    // Takes the first quoted value after the VISITOR_DATA key; the value cannot contain a double
    // quote.
    val raw = Regex(""""VISITOR_DATA"\s*:\s*"([^"]+)"""")
        .find(html)?.groupValues?.getOrNull(1) ?: return null
    // A malformed percent-escape makes decode throw, and runCatching turns that into null.
    return runCatching { URLDecoder.decode(raw, "UTF-8") }.getOrNull()
}

/**
 * Estimate audio stream size (integer-only).
 */
fun estimateAudioBytes(rawAudioBytes: Long, durationSec: Long, bitrateKbps: Int): Long {
    // A zero or negative bitrate throws IllegalArgumentException instead of returning an estimate.
    require(bitrateKbps > 0) { "bitrateKbps must be > 0" }
    return when {
        // Scales the raw size by bitrateKbps/128, multiplying before dividing so integer division
        // loses little: 4,000,000 raw bytes at 64 kbps gives 2,000,000.
        rawAudioBytes > 0 -> (bitrateKbps.toLong() * rawAudioBytes) / 128L
        // Without a raw size, uses kbps×1000/8 bytes per second: 200 s at 128 kbps gives 3,200,000
        // bytes.
        durationSec > 0 -> (bitrateKbps.toLong() * durationSec * 1000L) / 8L
        else -> 0L
    }
}

// ── InnerTube response parsing ──────────────────────────────────────────────

internal fun collectSearchItems(obj: JSONObject, out: MutableList<YtSearchItem>, max: Int) {
    if (out.size >= max) return

    // Keys already parsed as renderers are skipped during the recursion below.
    val handled = linkedSetOf<String>()

    // videoRenderer / compactVideoRenderer
    for (key in arrayOf("videoRenderer", "compactVideoRenderer")) {
        val r = obj.optJSONObject(key) ?: continue
        // Recording the key stops the recursion below from entering the renderer again, where its
        // own videoId would trigger the bare-video case and add the video twice.
        handled.add(key); extractVideoRenderer(r, out, max)
    }
    // channelRenderer / compactChannelRenderer
    for (key in arrayOf("channelRenderer", "compactChannelRenderer")) {
        val r = obj.optJSONObject(key) ?: continue
        handled.add(key); extractChannelRenderer(r, out, max)
    }
    // playlistRenderer / compactPlaylistRenderer
    for (key in arrayOf("playlistRenderer", "compactPlaylistRenderer")) {
        val r = obj.optJSONObject(key) ?: continue
        handled.add(key); extractPlaylistRenderer(r, out, max)
    }
    // lockupViewModel
    obj.optJSONObject("lockupViewModel")?.also { lvm ->
        handled.add("lockupViewModel"); extractLockupViewModel(lvm, out, max)
    }

    // If this object itself carries a videoId (and no renderer wrapper matched),
    // treat it as a bare video renderer.
    if (handled.isEmpty() && obj.optString("videoId").length == 11) {
        // The object's children are not searched after this, because the object counts as a leaf
        // item.
        extractVideoRenderer(obj, out, max); return
    }

    // Recurse into keys that weren't already handled above.
    for (k in obj.keys()) {
        // Checked on every key because the recursive calls can fill the list partway through the
        // loop.
        if (out.size >= max) return
        if (k in handled) continue
        // A JSONObject.NULL value is neither an object nor an array, so the when below skips it.
        val v = obj.opt(k) ?: continue
        when (v) {
            is JSONObject -> collectSearchItems(v, out, max)
            is JSONArray  -> collectSearchItemsArray(v, out, max)
        }
    }
}

internal fun collectSearchItemsArray(arr: JSONArray, out: MutableList<YtSearchItem>, max: Int) {
    // Arrays nested directly inside arrays are walked as well, through the JSONArray branch.
    for (i in 0 until arr.length()) {
        if (out.size >= max) return
        when (val v = arr.opt(i)) {
            is JSONObject -> collectSearchItems(v, out, max)
            is JSONArray  -> collectSearchItemsArray(v, out, max)
        }
    }
}

/**
 * Non-blank simpleText wins; otherwise the first run's text, which may be empty; null only when
 * there is no runs array.
 */
private fun JSONObject.simpleOrRunsText(): String? =
    optString("simpleText").takeIf { it.isNotBlank() }
        ?: optJSONArray("runs")?.optJSONObject(0)?.optString("text")

/**
 * Keeps the last http-prefixed url in the array, not the first; returns an empty string when there
 * is none.
 */
private fun bestHttpUrl(arr: JSONArray?): String {
    var best = ""
    if (arr != null) for (i in 0 until arr.length()) {
        val u = arr.optJSONObject(i)?.optString("url") ?: continue
        if (u.startsWith("http")) best = u
    }
    return best
}

internal fun extractVideoRenderer(obj: JSONObject, out: MutableList<YtSearchItem>, max: Int) {
    if (out.size >= max) return
    // Only IDs of exactly 11 characters are kept; any other ID adds nothing.
    val videoId = obj.optString("videoId").takeIf { it.length == 11 } ?: return
    val t = obj.optJSONObject("title") ?: return
    // Here runs is tried before simpleText, the reverse of simpleOrRunsText.
    val title = (t.optJSONArray("runs")?.optJSONObject(0)?.optString("text")
        ?: t.optString("simpleText")).takeIf { it.isNotBlank() } ?: return
    val thumbArr = obj.optJSONObject("thumbnail")?.optJSONArray("thumbnails")
    // With no usable thumbnail URL, builds one from the video ID so video items always have a
    // thumbnail.
    val thumbnail = bestHttpUrl(thumbArr).takeIf { it.isNotBlank() }
        ?: "https://i.ytimg.com/vi/$videoId/hqdefault.jpg"
    // Primary: lengthText. Fallback: thumbnailOverlays.
    val lengthStr = obj.optJSONObject("lengthText")?.let { it.simpleOrRunsText() }
    // Used only when lengthText is missing; the loop keeps the last non-blank time text, and no
    // match becomes "".
    val durationStr = lengthStr ?: obj.optJSONArray("thumbnailOverlays")?.let { overlays ->
        var found = ""
        for (i in 0 until overlays.length()) {
            val t = overlays.optJSONObject(i)
                ?.optJSONObject("thumbnailOverlayTimeStatusRenderer")
                ?.optJSONObject("text")?.let { it.simpleOrRunsText() }
            if (!t.isNullOrBlank()) found = t
        }
        found.takeIf { it.isNotBlank() }
    } ?: ""
    // The first key in this order with a non-blank first run supplies the channel name.
    val channelName = listOf("shortBylineText", "ownerText", "longBylineText").firstNotNullOfOrNull { key ->
        obj.optJSONObject(key)?.optJSONArray("runs")?.optJSONObject(0)
            ?.optString("text")?.takeIf { it.isNotBlank() }
    } ?: ""
    val viewOrCountText = listOf("shortViewCountText", "viewCountText").firstNotNullOfOrNull { key ->
        obj.optJSONObject(key)?.let { it.simpleOrRunsText() }?.takeIf { it.isNotBlank() }
    } ?: ""
    val publishedTimeText = obj.optJSONObject("publishedTimeText")?.let { it.simpleOrRunsText() } ?: ""
    // Videos always carry a count of 0.
    out.add(YtSearchItem(videoId, title, thumbnail, durationStr, channelName, ItemType.VIDEO, 0, viewOrCountText, publishedTimeText))
}

internal fun extractChannelRenderer(obj: JSONObject, out: MutableList<YtSearchItem>, max: Int) {
    if (out.size >= max) return
    val channelId = obj.optString("channelId").takeIf { it.isNotBlank() } ?: return
    val t = obj.optJSONObject("title") ?: return
    val title = t.simpleOrRunsText()?.takeIf { it.isNotBlank() } ?: return
    val thumbArr = obj.optJSONObject("thumbnail")?.optJSONArray("thumbnails")
    val thumbnail = bestHttpUrl(thumbArr).takeIf { it.isNotBlank() } ?: ""
    val videoCountRaw = obj.optJSONObject("videoCountText")?.let { it.simpleOrRunsText() }
    // Every digit in the text is joined together, so "1.2K videos" gives 12, and a number too big
    // for Int gives 0.
    val videoCount = videoCountRaw?.filter { it.isDigit() }?.toIntOrNull() ?: 0
    out.add(YtSearchItem(channelId, title, thumbnail, "", "", ItemType.CHANNEL, videoCount))
}

internal fun extractPlaylistRenderer(obj: JSONObject, out: MutableList<YtSearchItem>, max: Int) {
    if (out.size >= max) return
    val playlistId = obj.optString("playlistId").takeIf { it.isNotBlank() } ?: return
    val t = obj.optJSONObject("title") ?: return
    val title = t.simpleOrRunsText()?.takeIf { it.isNotBlank() } ?: return
    val thumbArr =
        obj.optJSONArray("thumbnails")?.optJSONObject(0)?.optJSONArray("thumbnails")
    val thumbnail = bestHttpUrl(thumbArr).takeIf { it.isNotBlank() } ?: ""
    val channelName =
        obj.optJSONObject("shortBylineText")
            ?.optJSONArray("runs")?.optJSONObject(0)?.optString("text") ?: ""
    // The count must be a plain number string; anything else gives 0.
    val videoCount = obj.optString("videoCount").toIntOrNull() ?: 0
    out.add(YtSearchItem(playlistId, title, thumbnail, "", channelName, ItemType.PLAYLIST, videoCount))
}

// ── lockupViewModel parser ─────────────────────────────────────────────────

internal fun extractLockupViewModel(obj: JSONObject, out: MutableList<YtSearchItem>, max: Int) {
    if (out.size >= max) return
    val contentId = obj.optString("contentId").takeIf { it.isNotBlank() } ?: return
    val contentType = obj.optString("contentType")
    val title = obj.optJSONObject("title")?.optString("content")
        ?: obj.optJSONObject("title")?.optJSONArray("runs")?.optJSONObject(0)?.optString("text")
        ?: return
    // A title that is present but blank also drops the item.
    if (title.isBlank()) return

    val thumbArr = obj.optJSONObject("thumbnail")
        ?.optJSONObject("thumbnailViewModel")?.optJSONObject("image")
        ?.optJSONArray("sources")
    val thumbnail = bestHttpUrl(thumbArr).takeIf { it.isNotBlank() } ?: ""

    val metaStr = obj.optJSONObject("metadata")
        ?.optJSONObject("lockupMetadataViewModel")
        ?.optJSONObject("metadata")?.optString("content") ?: ""

    // contentType is checked before the ID shape. With no type, "UC…" or "@…" gives CHANNEL,
    // another 11-character ID gives VIDEO, and anything else gives PLAYLIST.
    val itemType = when {
        contentType.contains("PLAYLIST", ignoreCase = true) -> ItemType.PLAYLIST
        contentType.contains("CHANNEL", ignoreCase = true)  -> ItemType.CHANNEL
        contentId.startsWith("UC") || contentId.startsWith("@") -> ItemType.CHANNEL
        contentId.length == 11                               -> ItemType.VIDEO
        else                                                 -> ItemType.PLAYLIST
    }

    // Takes the first number in the metadata, with commas removed: "Channel · 1,234 videos" gives
    // 1234.
    val countMatch = Regex("""(\d[\d,]*)""").find(metaStr)
    val videoCount = countMatch?.groupValues?.get(1)?.replace(",", "")?.toIntOrNull() ?: 0

    // duration from thumbnail overlays.
    // Require M:SS or H:MM:SS so we skip non-duration badges like "LIVE" or "NEW".
    val timeRe = Regex("""^\d+(:\d{2}){1,2}$""")
    val overlays = obj.optJSONObject("thumbnail")
        ?.optJSONObject("thumbnailViewModel")?.optJSONArray("overlays")
    // The regex above keeps only clock-style badges, and the last match found wins.
    val durationStr = if (overlays != null) {
        var found = ""
        for (i in 0 until overlays.length()) {
            val badges = overlays.optJSONObject(i)
                ?.optJSONObject("thumbnailOverlayBadgeViewModel")
                ?.optJSONArray("thumbnailBadges") ?: continue
            for (j in 0 until badges.length()) {
                val text = badges.optJSONObject(j)
                    ?.optJSONObject("thumbnailBadgeViewModel")
                    ?.optString("text") ?: continue
                if (text.isNotBlank() && timeRe.matches(text)) found = text
            }
        }
        found.ifBlank { "" }
    } else ""

    // Lockup items never carry a channel name here.
    out.add(YtSearchItem(contentId, title, thumbnail, durationStr, "", itemType, videoCount))
}
