/*
 * Runs the suggestions features against the harness's YouTube and Supabase servers. It covers
 * bookmarks added by link and removed, smart suggestions built from download history, and the
 * community list with submit, upvote and delete. It also covers a share that fails while the
 * server is unreachable, and a tapped bookmark that moves the app to the YouTube screen. vm()
 * builds each view model and waits until its first community load ends, so state reads start from
 * a loaded list. waitFor idles up to 15 s and then asserts the condition, so a timeout fails at
 * the wait itself.
 */
package com.garsario.ui.suggestions

import com.garsario.AppHarness
import com.garsario.GarsaRioApp
import com.garsario.MainActivity
import com.garsario.core.model.HistoryEntry
import com.garsario.core.remote.RemoteKeys
import com.garsario.data.suggestions.Bookmark
import com.garsario.ui.navigation.Routes
import com.garsario.ui.tapOn
import java.net.ServerSocket
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The suggestions screen's jobs through its view model, against the YouTube and Supabase stand-ins. */
@RunWith(RobolectricTestRunner::class)
class SuggestionsViewModelTest {
    private val app get() = RuntimeEnvironment.getApplication() as GarsaRioApp
    private val server = AppHarness.supabase
    private fun watch(id: String) = "https://www.youtube.com/watch?v=$id"
    private fun waitFor(cond: () -> Boolean) = AppHarness.idle(15_000, cond).also { assertTrue(cond()) }
    private fun vm() = SuggestionsViewModel(app).also { vm -> waitFor { !vm.state.value.loadingCommunity } }

    @Test
    fun aBookmarkIsAddedByLinkAndRemoved() {
        val vm = vm()
        vm.setAddUrl(watch("sineLesson2"))
        vm.addBookmarkByUrl()
        waitFor { vm.state.value.bookmarks.any { it.ytUrl == watch("sineLesson2") } }
        // The title is not typed in; it must come from the server's data for that video id.
        assertEquals("Sine Lesson Two", vm.state.value.bookmarks.first { it.ytUrl == watch("sineLesson2") }.title)
        vm.removeBookmark(watch("sineLesson2"))
        waitFor { vm.state.value.bookmarks.none { it.ytUrl == watch("sineLesson2") } }
    }

    /** Smart suggestions search the download folders' common words and leave out what was downloaded. */
    @Test
    fun smartSuggestionsComeFromTheHistoryLessTheDownloads() {
        runBlocking {
            // Two lessons are downloaded into a folder named Sine Lesson. The folder's words drive
            // the search, and the two downloaded ids must be left out of the results.
            listOf("sineLesson1" to "Sine Lesson One", "sineLesson3" to "Sine Lesson Three").forEach { (id, title) ->
                app.graph.downloadHistory.append(HistoryEntry(videoId = id, title = title, ytUrl = watch(id), filename = "$title.mp3",
                    localPath = "/music/$title.mp3", qualityCode = "a", isAudio = true, downloadedAt = "2026-01-01T00:00:00Z", subFolder = "Sine Lesson"))
            }
        }
        val vm = vm()
        vm.setTab(SugTab.SMART)
        waitFor { !vm.state.value.loadingSmart && vm.state.value.smartItems.isNotEmpty() }
        // Order matters: the remaining video comes before the playlist.
        assertEquals(listOf("sineLesson2", "PLsineLessons"), vm.state.value.smartItems.map { it.videoId })
    }

    /** Submitted by link, listed with the most upvoted first, upvoted, and deleted by its sender only. */
    @Test
    fun theCommunityListSubmitUpvoteAndDeleteMine() {
        // With 5 upvotes, Popular sorts first. Its install_id belongs to another install, so it is
        // not this install's to delete.
        server.insert("community_suggestions", buildJsonObject { put("title", "Popular"); put("upvotes", 5); put("install_id", "someone") })
        // Sent from another phone of the same model: not this install's.
        server.insert("community_suggestions", buildJsonObject { put("title", "Same model"); put("install_id", "${app.packageName}_${android.os.Build.MODEL}") })
        val vm = vm()
        assertEquals("Popular", vm.state.value.community.first().title)

        vm.setCommunityUrl(watch("squareTalk1"))
        vm.submitCommunityByUrl()
        waitFor { vm.state.value.community.any { it.title == "Square Talk" } && !vm.state.value.loadingCommunity }
        val mine = vm.state.value.community.first { it.title == "Square Talk" }
        // Exactly one id: the suggestion submitted here, and not the same-model row.
        assertEquals(setOf(mine.id), vm.state.value.mySuggestionIds)

        vm.upvote(mine)
        waitFor { vm.state.value.community.first { it.id == mine.id }.upvotes == 1 }
        // The upvote is checked on the server's row too, not only in the view model's state.
        assertEquals(JsonPrimitive(1), server.rows("community_suggestions").first { it["id"] == JsonPrimitive(mine.id) }["upvotes"])

        val other = vm.state.value.community.first { it.title == "Popular" }
        // Deleting another install's suggestion must fail with the error toast, and the row stays.
        vm.deleteMySuggestion(other)
        waitFor { vm.state.value.statusToast == "تعذّر حذف الاقتراح" }
        vm.deleteMySuggestion(mine)
        waitFor { vm.state.value.community.none { it.id == mine.id } }
        assertTrue(server.rows("community_suggestions").none { it["id"] == JsonPrimitive(mine.id) })
    }

    @Test
    fun aBookmarkSharedWhileTheServerIsDownShowsTheError() {
        val vm = vm()
        val up = RemoteKeys.supabaseUrl
        // ServerSocket(0) takes a free port and closes it at once, so the URL points where nothing
        // listens.
        RemoteKeys.supabaseUrl = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}"
        try {
            vm.shareBookmarkToCommunity(Bookmark(watch("sineLesson1"), "Sine Lesson One"))
            waitFor { vm.state.value.statusToast != null }
        } finally { RemoteKeys.supabaseUrl = up }
        // The toast must begin with the error prefix, and no row for the bookmark may reach the
        // server.
        assertTrue(vm.state.value.statusToast!!, vm.state.value.statusToast!!.startsWith("خطأ: "))
        assertTrue(server.rows("community_suggestions").none { it["title"] == JsonPrimitive("Sine Lesson One") })
    }

    /** On the screen, a tapped bookmark hands its link to the YouTube screen. */
    @Test
    fun aTappedBookmarkOpensTheYoutubeScreenWithItsLink() {
        runBlocking { app.graph.suggestionsStore.add(Bookmark(watch("sineLesson3"), "Sine Lesson Three")) }
        val activity = AppHarness.launch(shadowOf(MainActivity.openIntent(app, Routes.SUGGESTIONS, 6011)).savedIntent).get()
        AppHarness.idle(5000) { "Sine Lesson Three" in AppHarness.texts(activity) }
        tapOn(activity, "Sine Lesson Three")
        // The route must already have changed when the tap returns.
        assertEquals(Routes.YOUTUBE, app.graph.currentRoute.value)
        // The YouTube screen takes the queued link and analyzes it, which its analysis history records.
        val analyzed = { runBlocking { app.graph.analysisHistoryDao.observeAll().first() }.map { it.ytUrl } }
        // Analysis runs after navigation, so the history is polled. Exactly one URL, the
        // bookmark's, is expected.
        AppHarness.idle(30_000) { watch("sineLesson3") in analyzed() }
        assertEquals(listOf(watch("sineLesson3")), analyzed())
    }
}
