/*
 * Checks toUserAds: a display mode of none is dropped, ids are negated, and only a fullscreen
 * single video keeps a video URL, while a playlist keeps only its link.
 */
package com.garsario.core.model

import org.junit.Assert.assertEquals
import org.junit.Test

class CommunitySuggestionTest {
    @Test
    fun suggestionsBecomeAdsWithNegatedIdsAndVideoOnlyForFullscreenVideos() {
        val ads = listOf(
            CommunitySuggestion(id = 1, ytUrl = "u1", displayMode = "none"),
            CommunitySuggestion(id = 2, ytUrl = "u2", thumbnailUrl = "t", channelName = "c", displayMode = "fullscreen"),
            CommunitySuggestion(id = 3, ytUrl = "u3", isPlaylist = true, displayMode = "fullscreen"),
        ).toUserAds()
        assertEquals(listOf(-2L, -3L), ads.map { it.id })
        // The channel name becomes the body and the thumbnail the image, while the title stays
        // empty.
        assertEquals(UserAd(id = -2, title = "", body = "c", imageUrl = "t", videoUrl = "u2", linkUrl = "u2", displayMode = "fullscreen"), ads[0])
        assertEquals("" to "u3", ads[1].videoUrl to ads[1].linkUrl)
    }
}
