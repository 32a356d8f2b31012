/*
 * Robolectric tests that write sine tones with ffmpeg under the external Music folder, add each
 * one to the app graph's download history, and then link them to videos. The first test drives
 * SmartLinkViewModel through resolve, review, manual search, apply, reopen and ignore. The second
 * test drives DownloadHistoryViewModel and LibraryIssuesViewModel from the library side. Both
 * tests check the stored entries' videoId, manuallyLinked and ignored fields, and the folder
 * playlist URLs kept in the graph's settings. The add and entry helpers share one history store:
 * add writes each entry and entry reads it back by path.
 */
package com.garsario.ui.library

import android.os.Environment
import com.garsario.AppHarness
import com.garsario.GarsaRioApp
import com.garsario.core.model.HistoryEntry
import com.garsario.ui.youtube.DownloadHistoryViewModel
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SmartLinkViewModelTest {
    /**
     * A getter rather than a stored value, so each access reads the application Robolectric set up
     * for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as GarsaRioApp
    private val store get() = app.graph.downloadHistory
    /**
     * The add helper resolves its relative paths here, so "Lessons/Sine Lesson One.m4a" lands in
     * Music/Lessons.
     */
    private val music get() = File(Environment.getExternalStorageDirectory(), "Music")

    /**
     * The title defaults to the file name without its extension, so "Lessons/Sine Lesson One.m4a"
     * gets the title "Sine Lesson One".
     */
    private fun add(path: String, seconds: Int, title: String = File(path).nameWithoutExtension) = runBlocking {
        val f = File(music, path).also { it.parentFile!!.mkdirs() }
        val p = ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=440:duration=$seconds", f.path).inheritIO().start()
        assertEquals(0, p.waitFor())
        // The size is read only after ffmpeg has exited, and the last field is the parent folder
        // name, such as "Lessons" or "Misc", which are the labels the review groups are later
        // expected to carry.
        store.append(HistoryEntry("", title, "", f.name, f.path, seconds.toLong(), f.length(), "audio", true, "2024-01-01T00:00:00Z", f.parentFile!!.name))
        // The returned path is the key that entry() looks up.
        f.path
    }

    /**
     * single throws when no entry, or more than one, has this path, so each path is added once per
     * test.
     */
    private fun entry(path: String) = runBlocking { store.loadAll() }.single { it.localPath == path }

    /** Perfect matches link at once; the rest are reviewed, picked by hand, applied, and on reopening ignored. */
    @Test
    fun resolveReviewApplyAndIgnore() {
        AppHarness.launch()
        val one = add("Lessons/Sine Lesson One.m4a", 3)
        add("Lessons/Sine Lesson Two.m4a", 4)
        val take = add("Lessons/Sine Lesson Three take.m4a", 2)
        val clip = add("Misc/Square Talk clip.m4a", 3)
        val vm = SmartLinkViewModel(app)
        vm.startResolve()
        // Resolving can take up to two minutes before the review is ready.
        AppHarness.idle(120_000) { vm.state.value is SmartLinkState.Review }
        val review = vm.state.value as SmartLinkState.Review
        // A perfect match is linked during resolve and is not held for review.
        assertEquals("sineLesson1", entry(one).videoId)
        val lessons = review.groups.single { it.label == "Lessons" }
        // Only the take's candidate is left in the Lessons group.
        assertEquals(listOf("sineLesson3"), lessons.candidates.map { it.videoId })
        assertTrue(review.unlinkedEntries.any { it.localPath == clip })

        // Nothing answers "Square Talk clip": search by hand and pick the video.
        vm.openManualSearch("Misc", clip, "Square Talk")
        AppHarness.idle(30_000) { vm.manualSearchResults.value.isNotEmpty() }
        vm.applyManualMatch("Misc", clip, vm.manualSearchResults.value.first())
        // Applying a manual match adds a Misc group to the review.
        AppHarness.idle(10_000) { (vm.state.value as SmartLinkState.Review).groups.any { it.label == "Misc" } }

        // An unticked candidate is not linked; the ticked ones are.
        vm.toggleConfirmed(take, current = true)
        vm.applyConfirmed((vm.state.value as SmartLinkState.Review).groups)
        AppHarness.idle(10_000) { vm.state.value is SmartLinkState.Applied }
        assertEquals(listOf(clip), (vm.state.value as SmartLinkState.Applied).linked.map { it.entry.localPath })
        // The two values are compared as one pair: the clip now carries squareTalk1 and the take's
        // videoId stays blank.
        assertEquals("squareTalk1" to "", entry(clip).videoId to entry(take).videoId)

        // Reopened, the screen shows the unticked candidate again; ignoring its playlist hides it for good.
        val reopened = SmartLinkViewModel(app)
        // The fresh view model reaches Review without startResolve being called.
        AppHarness.idle(10_000) { reopened.state.value is SmartLinkState.Review }
        reopened.ignoreGroup((reopened.state.value as SmartLinkState.Review).groups.single { it.label == "Lessons" })
        AppHarness.idle(10_000) { (reopened.state.value as SmartLinkState.Review).groups.isEmpty() }
        assertTrue(entry(take).ignored)
        // Ignoring the last group also leaves the saved smart-link progress empty.
        assertTrue(runBlocking { app.graph.settings.loadSmartLinkProgress() }.isEmpty())
    }

    /** From the library: an entry and a folder linked automatically, then an entry and a folder linked by hand. */
    @Test
    fun linkEntryAndFolderAutoAndManual() {
        AppHarness.launch()
        val talk = add("Single/Square Talk.m4a", 3)
        val one = add("Course/Sine Lesson One.m4a", 3)
        val two = add("Course/Sine Lesson Two.m4a", 4)
        val hum = add("Hum/Hum take.m4a", 2)
        // The Numbered folder holds 01, 02 and 04, so number 03 is absent, which the
        // missingNumbers check later expects as [3].
        add("Numbered/01 a.m4a", 2); add("Numbered/02 b.m4a", 2)
        add("Numbered/04 d.m4a", 2)
        val history = DownloadHistoryViewModel(app)

        history.linkEntryNow(entry(talk))
        history.linkFolderNow("Course", listOf(entry(one), entry(two)))
        // The poll ends only when the single entry is linked and no folder is still being linked.
        AppHarness.idle(60_000) { entry(talk).videoId.isNotBlank() && history.linkingFolders.value.isEmpty() }
        assertEquals(listOf("squareTalk1", "sineLesson1", "sineLesson2"), listOf(talk, one, two).map { entry(it).videoId })
        val lessonsUrl = "https://www.youtube.com/playlist?list=PLsineLessons"
        // A folder link also stores the playlist URL under the folder name in settings.
        assertEquals(lessonsUrl, runBlocking { app.graph.settings.getFolderPlaylistUrl("Course") })

        // By hand: an entry from a search of its own words, a folder from a playlist search (library issues).
        history.searchForRelink(entry(hum), "Sine Lesson Three")
        AppHarness.idle(30_000) { history.relinkResults.value.isNotEmpty() }
        history.applyManualRelink(entry(hum), history.relinkResults.value.first())
        // A hand-picked relink sets manuallyLinked, which marks the end of the wait.
        AppHarness.idle(10_000) { entry(hum).manuallyLinked }
        assertEquals("sineLesson3", entry(hum).videoId)

        val issues = LibraryIssuesViewModel(app)
        AppHarness.idle(30_000) { issues.issues.value != null && !issues.isLoading.value }
        val numbered = issues.issues.value!!.incompletePlaylists.single { it.subFolder == "Numbered" }
        // The screen's own check of the folder runs first; a link waits for it.
        AppHarness.idle(90_000) { issues.keyOf(numbered) in issues.verifiedMissing.value }
        assertEquals(listOf(3), numbered.missingNumbers)
        issues.searchPlaylists("Sine Lessons", numbered.entries.map { it.filename })
        AppHarness.idle(30_000) { issues.playlistSuggestions.value.isNotEmpty() }
        issues.linkAndVerify(numbered, issues.playlistSuggestions.value.first().url)
        // The wait ends when the verified result for the folder reports a playlist of three items,
        // after linkAndVerify with the first suggestion.
        AppHarness.idle(60_000) { issues.verifiedMissing.value[issues.keyOf(numbered)]?.totalPlaylist == 3 }
        assertEquals(lessonsUrl, runBlocking { app.graph.settings.getFolderPlaylistUrl("Numbered") })
    }
}
