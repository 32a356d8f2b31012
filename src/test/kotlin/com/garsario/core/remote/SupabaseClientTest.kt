/*
 * Runs SupabaseClient against the AppHarness.supabase server. Rows are inserted straight into the
 * server's tables, then the client's fetches are checked for what they keep and what they drop.
 * The ad helper writes show_start and show_end only when given, so a row with neither has no
 * window limit.
 */
package com.garsario.core.remote

import com.garsario.AppHarness
import java.time.Instant
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SupabaseClientTest {
    private val server = AppHarness.supabase
    private val client = SupabaseClient()

    private fun ad(title: String, active: Boolean, start: Instant? = null, end: Instant? = null) =
        server.insert("user_ads", buildJsonObject {
            put("title", title); put("active", active)
            // The instants are stored as ISO-8601 text through Instant.toString.
            start?.let { put("show_start", it.toString()) }
            end?.let { put("show_end", it.toString()) }
        })

    @Test
    fun communityAdsAreTheActiveOnesInsideTheirShowWindow() = runBlocking {
        val now = Instant.now()
        ad("w-always", true)
        ad("w-inactive", false)
        ad("w-ended", true, end = now.minusSeconds(60))
        ad("w-upcoming", true, start = now.plusSeconds(3600))
        ad("w-running", true, start = now.minusSeconds(60), end = now.plusSeconds(3600))
        // Keeping only the w- titles ignores any other rows on the server.
        val titles = client.fetchCommunityAds().map { it.title }.filter { it.startsWith("w-") }
        // Only active rows whose window contains now remain. The order is part of the expectation:
        // the later inserted row comes first.
        assertEquals(listOf("w-running", "w-always"), titles)
    }

    @Test
    fun hiddenSuggestionsAreNotShownAsAds() = runBlocking {
        server.insert("community_suggestions", buildJsonObject { put("title", "s-shown"); put("display_mode", "banner") })
        // A display_mode of none marks a suggestion as hidden.
        server.insert("community_suggestions", buildJsonObject { put("title", "s-hidden"); put("display_mode", "none") })
        val titles = client.fetchActiveSuggestionsAsAds().map { it.title }
        assertTrue("s-shown" in titles)
        assertTrue("s-hidden" !in titles)
    }

    @Test
    fun aRefusedRequestFailsInsteadOfLookingEmpty() {
        val key = RemoteKeys.supabaseAnonKey
        // The anon key is global, so a wrong value makes every request fail. The client must throw
        // on the 401 rather than return an empty list.
        RemoteKeys.supabaseAnonKey = "wrong-key"
        try {
            val failure = runCatching { runBlocking { client.fetchCommunityAds() } }.exceptionOrNull()
            assertTrue(failure?.message.orEmpty(), failure?.message.orEmpty().contains("401"))
        } finally {
            // The key is restored even when the assertion fails; otherwise later tests would run
            // with the wrong key.
            RemoteKeys.supabaseAnonKey = key
        }
    }
}
