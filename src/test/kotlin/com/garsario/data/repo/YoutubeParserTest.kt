/*
 * Feeds a hand-built search response to collectSearchItems and checks the ids, kinds, durations
 * and counts it keeps. It then tests the link id extractors and PlaylistMatcher's order of
 * pairing. The response has five renderers: a video whose duration is only in its overlays, a
 * channel, a playlist in the lockup view-model shape, a video with an id too short to keep, and a
 * video with lengthText. One parse therefore covers each shape.
 */
package com.garsario.data.repo

import com.garsario.core.model.HistoryEntry
import com.garsario.core.model.ItemType
import com.garsario.core.model.PlaylistItem
import com.garsario.core.model.YtSearchItem
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The parsing and matching rules the YouTube jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class YoutubeParserTest {
    private val response = """
        {"contents":{"sectionListRenderer":{"contents":[{"itemSectionRenderer":{"contents":[
          {"videoRenderer":{"videoId":"abcdefghijk","title":{"runs":[{"text":"First"}]},
            "thumbnailOverlays":[{"thumbnailOverlayTimeStatusRenderer":{"text":{"simpleText":"LIVE"}}},
                                 {"thumbnailOverlayTimeStatusRenderer":{"text":{"simpleText":"12:05"}}}],
            "longBylineText":{"runs":[{"text":"Chan"}]}}},
          {"channelRenderer":{"channelId":"UCxyz","title":{"simpleText":"Chan"},"videoCountText":{"runs":[{"text":"1,234 videos"}]}}},
          {"lockupViewModel":{"contentId":"PLlist","contentType":"LOCKUP_CONTENT_TYPE_PLAYLIST","title":{"content":"A list"},
            "metadata":{"lockupMetadataViewModel":{"metadata":{"content":"Chan · 1,024 videos"}}}}},
          {"videoRenderer":{"videoId":"short","title":{"runs":[{"text":"Bad id"}]}}},
          {"videoRenderer":{"videoId":"bcdefghijkl","title":{"simpleText":"Second"},"lengthText":{"simpleText":"1:02:03"}}}
        ]}}]}}}
    """.trimIndent()

    /**
     * collectSearchItems appends to the list it is given and stops at max items.
     */
    private fun parse(max: Int) = mutableListOf<YtSearchItem>().also { collectSearchItems(JSONObject(response), it, max) }

    @Test
    fun searchResponseGivesVideosChannelsAndPlaylistsUpToTheCap() {
        val all = parse(10)
        // The short id is dropped, so four of the five renderers come back, in response order.
        assertEquals(listOf("abcdefghijk", "UCxyz", "PLlist", "bcdefghijkl"), all.map { it.videoId })
        assertEquals(listOf(ItemType.VIDEO, ItemType.CHANNEL, ItemType.PLAYLIST, ItemType.VIDEO), all.map { it.itemType })
        // The duration comes from the overlays when there is no lengthText; counts keep their digits only.
        assertEquals("12:05" to "Chan", all[0].durationStr to all[0].channelName)
        // 1,234 videos gives 1234, and 1,024 gives 1024.
        assertEquals(1234 to 1024, all[1].itemCount to all[2].itemCount)
        // 1:02:03 is 1*3600 + 2*60 + 3 = 3723 seconds.
        assertEquals(3723L, parseDurationStr(all[3].durationStr))
        // A cap of 2 keeps only the first two items.
        assertEquals(2, parse(2).size)
    }

    @Test
    fun linksGiveTheirIdsAndMixesNone() {
        // Query parameters after the id are dropped.
        assertEquals("abcdefghijk", extractYoutubeVideoId("https://youtu.be/abcdefghijk?t=3"))
        assertEquals("PLx_1", extractYoutubePlaylistId("https://www.youtube.com/watch?v=abcdefghijk&list=PLx_1&index=2"))
        // A list id starting with RD gives no playlist id.
        assertNull(extractYoutubePlaylistId("https://www.youtube.com/watch?v=abcdefghijk&list=RDabcdefghijk"))
    }

    /**
     * The title is the file name without its extension.
     */
    private fun local(name: String, seconds: Long, videoId: String = "") =
        HistoryEntry(videoId, name.substringBeforeLast('.'), "", name, "/x/$name", seconds, 0, "audio", true, "")

    @Test
    fun playlistMatcherPairsByIdThenNumberAndDurationAndLeavesTheRestMissing() {
        val items = listOf(
            PlaylistItem("aaaaaaaaaaa", "Lesson (1)", "", "5:00", 300),
            PlaylistItem("bbbbbbbbbbb", "Lesson (2)", "", "4:00", 240),
            PlaylistItem("ccccccccccc", "Lesson (3)", "", "3:00", 180),
        )
        val byId = local("whatever.m4a", 0, videoId = "aaaaaaaaaaa")
        val byNumber = local("Lesson 2.m4a", 245)
        // Number 3 and 400 s long, but its title shares no word with the item's: the item stays missing.
        val unrelated = local("Interview 3.m4a", 400)
        // The locals are given out of order, and the results follow the playlist order.
        val result = PlaylistMatcher.match(items, listOf(unrelated, byNumber, byId))
        // Item 1 pairs by video id, and item 2 by its number 2 with 245 s against 240. Item 3
        // finds no match.
        assertEquals(listOf(PlaylistMatcher.MatchType.VIDEO_ID, PlaylistMatcher.MatchType.NUMBER_DUR, PlaylistMatcher.MatchType.MISSING),
            result.matches.map { it.matchType })
        assertEquals(listOf(byId, byNumber, null), result.matches.map { it.local })
        // matchedCount counts the two paired items, and missingItems holds the third.
        assertEquals(2 to listOf(items[2]), result.matchedCount to result.missingItems)
    }
}
