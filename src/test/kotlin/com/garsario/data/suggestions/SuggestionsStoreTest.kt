/*
 * Checks the bookmark store in one pass on a Robolectric application. It adds three bookmarks with
 * one URL repeated, reads the list back, then removes one by URL and asks contains.
 */
package com.garsario.data.suggestions

import android.app.Application
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SuggestionsStoreTest {
    @Test
    fun bookmarksAreAddedOnceListedNewestFirstAndRemoved() = runBlocking {
        val store = SuggestionsStore(RuntimeEnvironment.getApplication())
        store.add(Bookmark("u1", "One", addedAt = "2024-01-01"))
        store.add(Bookmark("u2", "Two", addedAt = "2024-02-01", isPlaylist = true))
        // A second add of u1 is dropped, not merged. Had it replaced the first, its later addedAt
        // would put "One again" at the top of the list.
        store.add(Bookmark("u1", "One again", addedAt = "2024-03-01"))
        assertEquals(listOf("Two", "One"), store.loadAll().map { it.title })

        store.remove("u2")
        assertEquals(listOf("u1"), store.loadAll().map { it.ytUrl })
        assertFalse(store.contains("u2"))
    }
}
