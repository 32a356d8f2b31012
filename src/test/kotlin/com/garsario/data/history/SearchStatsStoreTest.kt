/*
 * Records search queries under a source name and reads back per-source top lists ranked by count.
 * Queries are trimmed, so " fiqh " and "fiqh" count as one, and the youtube count is kept apart
 * from the library count.
 */
package com.garsario.data.history

import android.app.Application
import com.garsario.data.db.AppDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SearchStatsStoreTest {
    @Test
    fun queriesAreCountedPerSourceAndRankedByCount() = runBlocking {
        // Clears the database singleton so the counts start from an empty table.
        AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val stats = SearchStatsStore(RuntimeEnvironment.getApplication())
        stats.record("tafsir", "library")
        stats.record(" fiqh ", "library")
        stats.record("fiqh", "library")
        stats.record("fiqh", "youtube")
        // The one-character query is left out of the ranking, while tafsir with a single use is
        // kept.
        stats.record("x", "library")

        assertEquals(listOf("fiqh" to 2, "tafsir" to 1), stats.topLibraryQueries().map { it.query to it.count })
        assertEquals(listOf("fiqh" to 1), stats.topYoutubeQueries().map { it.query to it.count })
    }
}
