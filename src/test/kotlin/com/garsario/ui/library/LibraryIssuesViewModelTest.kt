/*
 * Runs LibraryIssuesViewModel over history entries that point at real ffmpeg tones on shared
 * storage. It covers a dismissed duplicate group, a numbered playlist folder whose gap is filled
 * from the stand server, and paths repaired after a folder rename; the last test sends routes
 * through pendingDeepLinkRoute and waits for each screen's title. Each test launches the activity
 * first and then builds the view model the way the screen does, waiting until issues exist and
 * loading has stopped.
 */
package com.garsario.ui.library

import android.os.Environment
import com.garsario.AppHarness
import com.garsario.GarsaRioApp
import com.garsario.core.model.HistoryEntry
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LibraryIssuesViewModelTest {
    private val app get() = RuntimeEnvironment.getApplication() as GarsaRioApp
    private val store get() = app.graph.downloadHistory
    private val music get() = File(Environment.getExternalStorageDirectory(), "Music")

    /**
     * Returns the file it was given after creating its parent folders and writing the tone into
     * it.
     */
    private fun tone(f: File, seconds: Int = 2) = f.also {
        it.parentFile!!.mkdirs()
        val p = ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=440:duration=$seconds", it.path)
            .inheritIO().start()
        assertEquals(0, p.waitFor())
    }

    private fun add(f: File, title: String, videoId: String = "", ytUrl: String = "") = runBlocking {
        // The entry records the file's length at the moment it is added and its parent folder's
        // name. The repair test depends on both.
        store.append(HistoryEntry(videoId, title, ytUrl, f.name, f.path, 0, f.length(), "audio", true, "2024-01-01T00:00:00Z", f.parentFile!!.name))
    }

    /** The view model as the screen opens it: it scans the history for issues on creation. */
    private fun openScreenVm() = LibraryIssuesViewModel(app).also { vm ->
        AppHarness.idle(30_000) { vm.issues.value != null && !vm.isLoading.value }
    }

    @Test
    fun duplicateGroupDismissedStaysHiddenAfterRescan() {
        AppHarness.launch()
        add(tone(File(music, "Talk A/Square Talk.m4a")), "Square Talk", "squareTalk1")
        add(tone(File(music, "Talk B/Square Talk.m4a")), "Square Talk", "squareTalk1")
        val vm = openScreenVm()
        // Two entries with the same video id in different folders form one group, whose id is
        // "vid_" followed by the video id.
        val group = vm.issues.value!!.duplicates.single { it.id == "vid_squareTalk1" }
        assertEquals(2, group.entries.size)

        vm.dismissDuplicateGroup(group)
        AppHarness.idle(10_000) { vm.issues.value!!.duplicates.none { it.id == group.id } }
        // A rescan after dismissal shows the dismissal is kept beyond the list already loaded.
        vm.rescan()
        AppHarness.idle(30_000) { !vm.isLoading.value }
        assertTrue(vm.issues.value!!.duplicates.none { it.id == group.id })
        // Dismissing keeps both files and their entries.
        assertEquals(2, runBlocking { store.loadAll() }.count { it.videoId == "squareTalk1" })
    }

    @Test
    fun incompletePlaylistsMissingItemIsDownloadedIntoItsFolder() {
        AppHarness.launch()
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "GarsaRio/Sine Lessons")
        val list = "&list=PLsineLessons"
        // Numbers 01 and 03 share a playlist link, so number 2 is missing. The sheet asks the
        // stand for the playlist and must find three items, with only sineLesson2 absent.
        add(tone(File(dir, "01 Sine Lesson One.m4a"), 3), "Sine Lesson One", "sineLesson1", "https://www.youtube.com/watch?v=sineLesson1$list")
        add(tone(File(dir, "03 Sine Lesson Three.m4a"), 2), "Sine Lesson Three", "sineLesson3", "https://www.youtube.com/watch?v=sineLesson3$list")
        val vm = openScreenVm()
        val playlist = vm.issues.value!!.incompletePlaylists.single { it.subFolder == "Sine Lessons" }

        vm.openMissingItemsSheet(playlist)
        AppHarness.idle(60_000) { vm.missingItemsSheet.value?.checking == false }
        val sheet = vm.missingItemsSheet.value!!
        assertEquals(3, sheet.outcome.totalPlaylist)
        assertEquals(listOf("sineLesson2"), sheet.outcome.missingItems.map { it.item.videoId })

        vm.downloadAllMissingInSheet(isAudio = true, qualityCode = "audio128")
        // The downloaded file is expected in the same folder with no number prefix on its name.
        val downloaded = File(dir, "Sine Lesson Two.m4a")
        AppHarness.idle(120_000) { downloaded.exists() }
        assertTrue(downloaded.length() > 0)
        // queuedVideoIds holds what the sheet queued for download: here only the missing item.
        assertEquals(setOf("sineLesson2"), vm.missingItemsSheet.value!!.queuedVideoIds)
    }

    @Test
    fun pathsAreRepairedAfterTheFolderMoved() {
        AppHarness.launch()
        val old = File(music, "Old Course")
        add(tone(File(old, "Lecture.mp3")), "Lecture")
        // Notes is recorded with the length of a 2-second tone. After the move it is replaced by a
        // 3-second tone of another size, so repair must leave its old path alone.
        val changed = tone(File(old, "Notes.mp3"))
        add(changed, "Notes")
        val moved = File(music, "New Course")
        assertTrue(old.renameTo(moved))
        // A file found under its name but with another size is not taken for the same file.
        tone(File(moved, "Notes.mp3"), 3)

        val vm = openScreenVm()
        vm.repairPaths()
        AppHarness.idle(30_000) { vm.message.value != null }
        val entries = runBlocking { store.loadAll() }
        val lecture = entries.single { it.filename == "Lecture.mp3" }
        assertEquals(File(moved, "Lecture.mp3").absolutePath to "New Course", lecture.localPath to lecture.subFolder)
        // Only Lecture is repaired, so the message is expected to contain the count 1.
        assertEquals(changed.path, entries.single { it.filename == "Notes.mp3" }.localPath)
        assertTrue(vm.message.value!!, vm.message.value!!.contains("1"))
    }

    /** The routes open their screens (the smart link's finished-task notification opens its route the same way). */
    @Test
    fun routesOpenTheirScreens() {
        val activity = AppHarness.launch().get()
        // Each route is paired with the title its screen shows, and the screen is found by that
        // text.
        for ((route, title) in listOf("library_issues" to "مشاكل المكتبة", "smart_link" to "الربط الذكي", "stats" to "الإحصاءات")) {
            app.graph.pendingDeepLinkRoute.value = route
            AppHarness.idle(10_000) { title in AppHarness.texts(activity) }
            assertTrue(AppHarness.texts(activity).toString(), title in AppHarness.texts(activity))
        }
    }
}
