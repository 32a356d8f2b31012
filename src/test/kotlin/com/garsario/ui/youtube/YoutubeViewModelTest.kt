/*
 * Drives YoutubeViewModel and YoutubeBrowseViewModel directly, without the screen, against the
 * videos, playlists and channel that AppHarness.youtube serves. It covers analyzing links,
 * downloading single items and whole playlists into the GarsaRio downloads folder, taking the
 * queue through pause, resume, cancel, retry and dismiss, matching and numbering a local folder,
 * search filters, favourites and link errors. Most calls start asynchronous work, so each step is
 * followed by waitFor. A download counts as finished when its file exists under root and its
 * settings.downloadRecords entry is gone; groups() snapshots the queue's grouping. Settings and
 * the history database outlive each test, so the two tests that change them undo it in finally
 * blocks.
 */
package com.garsario.ui.youtube

import android.os.Environment
import androidx.lifecycle.viewModelScope
import androidx.work.WorkInfo
import com.garsario.AppHarness
import com.garsario.GarsaRioApp
import com.garsario.core.model.DownloadType
import com.garsario.core.model.HistoryEntry
import com.garsario.core.model.ItemType
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The YouTube tab's jobs through its view models as the screen drives them, against the YouTube stand-in. */
@RunWith(RobolectricTestRunner::class)
class YoutubeViewModelTest {
    /**
     * The getters read the current Robolectric application and harness on each use, rather than
     * holding one from class construction.
     */
    private val app get() = RuntimeEnvironment.getApplication() as GarsaRioApp
    private val graph get() = app.graph
    private val stand get() = AppHarness.youtube
    /**
     * Downloads land under Downloads/GarsaRio, and a playlist's files go into a subfolder named
     * after its title.
     */
    private val root get() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "GarsaRio")

    /**
     * Idles the harness for up to a minute, then asserts done; a failure names the step and lists
     * the download records still pending.
     */
    private fun waitFor(what: String, done: () -> Boolean) {
        AppHarness.idle(60_000, done)
        assertTrue("timed out: $what; records ${records()}", done())
    }

    /**
     * The download records still held in settings; the tests treat a title or subfolder vanishing
     * from this list as its downloads having ended.
     */
    private fun records() = runBlocking { graph.settings.downloadRecords.first() }

    /** A view model as the screen opens it: its settings (the analysis server) loaded. */
    private fun viewModel() = YoutubeViewModel(app).also { vm -> waitFor("settings") { vm.apiUrlFlow.value.isNotEmpty() } }

    /**
     * The type is set before the URL and analyze. The wait also needs loadingSizes to be false, so
     * size assertions see the loaded values rather than placeholders.
     */
    private fun analyzed(url: String, type: DownloadType = DownloadType.VIDEO) = viewModel().apply {
        setDownloadType(type)
        setUrl(url)
        analyze()
        waitFor("analysis of $url") { state.value.phase == YoutubePhase.RESULT && !state.value.loadingSizes }
    }

    /** The download queue as the screen shows it, kept while the test runs. */
    private fun YoutubeViewModel.groups(): () -> List<DownloadGroup> {
        // Stays empty until downloadGroups first emits; the collector runs for as long as the view
        // model's scope does.
        var latest = emptyList<DownloadGroup>()
        viewModelScope.launch { downloadGroups.collect { latest = it } }
        return { latest }
    }

    @Test
    fun videoLinkAnalyzesDownloadsAudioAndVideoAndWarnsOnASecondDownload() {
        val vm = analyzed("https://youtu.be/sineLesson1")
        val result = vm.state.value.result!!
        // The first video offers exactly two qualities, and the size estimate for 720 equals the
        // length of its "22" file.
        assertEquals(listOf("360", "720"), result.qualities.map { it.qualityCode })
        assertEquals(stand.file(stand.videos[0], "22").length(), result.qualities[1].estimatedSize)

        // Queues the 720 video and the audio of the same item one after the other, without waiting
        // in between.
        vm.downloadWithQuality(false, "720")
        vm.downloadWithQuality(true, "audio")
        val video = File(root, "Sine Lesson One.mp4")
        val audio = File(root, "Sine Lesson One.m4a")
        waitFor("both files") { video.exists() && audio.exists() && records().none { it.title == "Sine Lesson One" } }
        assertEquals(stand.file(stand.videos[0], "140").length(), audio.length())
        // Reading the saved file's dimensions confirms the 720 choice reached the downloaded
        // video.
        assertEquals(1280L to 720L, graph.engine.videoMeta(video.path).let { it.width to it.height })

        // The same video again: the file on disk is found and the warning comes up instead of a download.
        vm.downloadWithQuality(false, "360")
        // A second request for the same video, even at another quality, is answered with the
        // duplicate alert.
        waitFor("duplicate warning") { vm.state.value.duplicateAlert != null }
        // The alert holds the chosen quality, so confirming it could go on with 360.
        assertEquals("sineLesson1" to "360", vm.state.value.duplicateAlert!!.let { it.videoId to it.pendingQualityCode })
        // No record was added, so nothing was queued.
        assertTrue(records().none { it.title == "Sine Lesson One" })
    }

    @Test
    fun playlistLinkDownloadsTheSelectedThenAllIntoItsFolderGroup() {
        // The app's start sets its locale (Arabic), under which the group's numbering runs.
        AppHarness.launch()
        val vm = analyzed("https://www.youtube.com/playlist?list=PLsineLessons", DownloadType.AUDIO)
        val items = vm.state.value.result!!.items
        assertEquals(listOf("sineLesson1", "sineLesson2", "sineLesson3"), items.map { it.videoId })
        // In AUDIO mode each item's size is the length of its "140" file.
        assertEquals(stand.videos.take(3).map { stand.file(it, "140").length() }, items.map { it.fileSizeBytes })
        val groups = vm.groups()
        // The playlist's items recorded as completed in settings, keyed by the playlist's folder
        // name.
        fun done() = runBlocking { graph.settings.completedItemsFor("Sine Lessons") }

        // With only this item toggled, downloadSelected fetches just it, as the single file below
        // shows.
        vm.toggleItem("sineLesson2")
        vm.downloadSelected(true, "audio")
        waitFor("the selected item") { done() == setOf("sineLesson2") && records().none { it.subFolder == "Sine Lessons" } }
        assertEquals(listOf("Sine Lesson Two.m4a"), File(root, "Sine Lessons").list()!!.toList())

        // All: the one already there is left out, the other two are queued under the folder's group.
        vm.downloadAll(true, "audio")
        // Done means all three items are completed and no record is pending for the folder.
        waitFor("the rest") { done().size == 3 && records().none { it.subFolder == "Sine Lessons" } }
        assertEquals(setOf("Sine Lesson One.m4a", "Sine Lesson Two.m4a", "Sine Lesson Three.m4a"), File(root, "Sine Lessons").list()!!.toSet())
        // The group view must also show three completed items, not only the settings.
        waitFor("the group") { groups().singleOrNull { it.name == "Sine Lessons" }?.completedItems?.size == 3 }

        // The group's Number, then Unnumber.
        val names = File(root, "Sine Lessons").list()!!.toSet()
        // The expected prefixes follow the names' alphabetical order (One, Three, Two), not the
        // playlist's order.
        vm.renumberGroup("Sine Lessons")
        waitFor("numbered") { File(root, "Sine Lessons").list()!!.toSet() ==
            setOf("001_Sine Lesson One.m4a", "002_Sine Lesson Three.m4a", "003_Sine Lesson Two.m4a") }
        vm.revertGroupNumbering("Sine Lessons")
        // Unnumbering must restore exactly the names taken before numbering.
        waitFor("unnumbered") { File(root, "Sine Lessons").list()!!.toSet() == names }
    }

    @Test
    fun theQueuePausesResumesCancelsAndRetries() {
        // At 8 KB/s the other clip keeps running long enough to be paused and cancelled.
        runBlocking { graph.settings.setDownloadSpeedKbps(8) }
        try {
            val vm = analyzed("https://www.youtube.com/playlist?list=PLtalks")
            val groups = vm.groups()
            fun talks() = groups().firstOrNull { it.name == "Talks" }
            vm.downloadAll(false, "360")
            // The blocked clip fails with the server's reason while the other one downloads at 8 KB/s.
            waitFor("running and failed") { talks()?.let { it.activeItems.any { w -> w.state == WorkInfo.State.RUNNING } && it.failedItems.isNotEmpty() } == true }
            val failed = talks()!!.failedItems.single()
            assertEquals("This video is not available for download", failed.errorMsg)
            val running = talks()!!.activeItems.first { it.state == WorkInfo.State.RUNNING }
            // The worker publishes its percentage under the "progress" key; above 0 means bytes
            // are flowing.
            waitFor("progress") { talks()!!.activeItems.any { it.progress.getInt("progress", 0) > 0 } }

            // Pausing by work id moves the item from active to paused.
            vm.pauseDownload(running.id)
            waitFor("paused") { talks()?.pausedItems?.size == 1 && talks()!!.activeItems.isEmpty() }
            // Resuming takes the paused item itself rather than its work id.
            vm.resumeDownload(talks()!!.pausedItems.single())
            waitFor("resumed") { talks()?.pausedItems?.isEmpty() == true && talks()!!.activeItems.any { it.state == WorkInfo.State.RUNNING } }
            vm.cancelDownload(talks()!!.activeItems.first().id)
            // Cancelling also removes the item's record.
            waitFor("cancelled") { talks()?.activeItems?.isEmpty() == true && records().none { it.title == "Square Talk" } }
            // A cancelled download leaves no file in the group's folder.
            assertTrue(File(root, "Talks").list()!!.isEmpty())

            // A retry moves the failed record to a new download, which the server refuses again.
            vm.retryDownload(failed)
            // A new uuid shows the retry made a new record, which failed again.
            waitFor("retried") { talks()?.failedItems?.singleOrNull()?.let { it.uuid != failed.uuid } == true }
            vm.dismissFailed(talks()!!.failedItems.single())
            // Dismissing removes the last record under Talks.
            waitFor("dismissed") { records().none { it.subFolder == "Talks" } }
        } finally {
            // Puts the speed setting back to 0 even when an assertion fails, because settings
            // outlive the test.
            runBlocking { graph.settings.setDownloadSpeedKbps(0) }
        }
    }

    @Test
    fun matchesALocalFolderAndNumbersItsTracks() {
        AppHarness.launch()
        // The channel's link is analyzed in AUDIO mode, so the match below looks for .m4a files.
        val vm = analyzed("https://www.youtube.com/@sinewaves", DownloadType.AUDIO)
        val folder = "Uploads from Sine Waves"
        val dir = File(Environment.getExternalStorageDirectory(), "Music/$folder").apply { mkdirs() }
        // Two of the channel's videos are on the device, recorded in the history as a scan leaves them.
        listOf(stand.videos[2], stand.videos[0]).forEach { v ->
            val f = File(dir, "${v.title}.m4a").apply { writeBytes(stand.file(v, "140").readBytes()) }
            // Entries are recorded under subFolder folder, which the folder match and the cleanup
            // below both select by.
            runBlocking { graph.downloadHistory.append(HistoryEntry(v.id, v.title, "", f.name, f.path, v.seconds.toLong(), f.length(),
                "audio", true, "", folder)) }
        }
        // The cleanup runs in finally so that a failed match still removes the appended entries.
        try { matchAndNumber(vm, folder, dir) } finally {
            // The database outlives the test: its entries would read as duplicates to the other tests.
            runBlocking { graph.downloadHistory.loadAll().filter { it.subFolder == folder }.forEach { graph.downloadHistory.removeByPath(it.localPath) } }
        }
    }

    private fun matchAndNumber(vm: YoutubeViewModel, folder: String, dir: File) {
        vm.matchLocalFolder()
        // Both the match result and the end of matching are awaited.
        waitFor("match") { vm.state.value.folderMatch != null && !vm.state.value.matchingFolder }
        val match = vm.state.value.folderMatch!!
        assertEquals(2, match.matchedCount)
        // The videos missing locally are listed in the channel's order.
        assertEquals(listOf("sineLesson2", "squareTalk1", "blockedClip"), match.missingItems.map { it.videoId })

        vm.applyNumbering()
        waitFor("numbering") { vm.state.value.numberingResult != null && !vm.state.value.numberingInProgress }
        // Each file takes its video's position in the channel, so the missing sineLesson2 leaves
        // 002 unused.
        assertEquals(setOf("001_Sine Lesson One.m4a", "003_Sine Lesson Three.m4a"), dir.list()!!.toSet())
        // The history's filenames are renamed along with the files on disk.
        assertEquals(setOf("001_Sine Lesson One.m4a", "003_Sine Lesson Three.m4a"),
            runBlocking { graph.downloadHistory.loadAll() }.filter { it.subFolder == folder }.map { it.filename }.toSet())
    }

    @Test
    fun searchesVideosAndPlaylistsAndDownloadsAResult() {
        val browse = YoutubeBrowseViewModel(app)
        var shown = emptyList<com.garsario.core.model.YtSearchItem>()
        // shown mirrors filteredResults, which the filter calls below change.
        browse.viewModelScope.launch { browse.filteredResults.collect { shown = it } }
        browse.setQuery("sine lesson")
        browse.search()
        waitFor("results") { !browse.isLoading.value && browse.results.value.isNotEmpty() }
        // A fresh search shows the playlists first.
        waitFor("playlists") { shown.map { it.videoId } == listOf("PLsineLessons") }
        browse.setFilter(BrowseFilter.VIDEOS)
        waitFor("videos") { shown.map { it.videoId } == listOf("sineLesson1", "sineLesson2", "sineLesson3") }
        browse.setFilter(BrowseFilter.CHANNELS)
        // The CHANNELS filter keeps only channel items.
        waitFor("channels") { shown.all { it.itemType == ItemType.CHANNEL } }

        // The item is taken from the unfiltered results, so the current filter doesn't hide it.
        val item = browse.results.value.first { it.videoId == "sineLesson3" }
        browse.download(item, true, "audio")
        val f = File(root, "Sine Lesson Three.m4a")
        waitFor("download") { f.exists() && records().none { it.title == "Sine Lesson Three" } }
        // An audio download is the video's "140" file, byte for byte in length.
        assertEquals(stand.file(stand.videos[2], "140").length(), f.length())
    }

    @Test
    fun favouritesAVideoOfAPlaylist() {
        val vm = analyzed("https://www.youtube.com/playlist?list=PLsineLessons")
        // items[1] is the playlist's second video, sineLesson2.
        val item = vm.state.value.result!!.items[1]
        vm.toggleYtFavorite(item)
        waitFor("favourite") { "sineLesson2" in vm.state.value.ytFavoriteIds }
        // The favourite is stored in favoritesDao with its title.
        assertEquals("Sine Lesson Two", runBlocking { graph.favoritesDao.observeYtFavorites().first() }.single().title)
        vm.toggleYtFavorite(item)
        // Toggling again removes it, leaving no favourite ids.
        waitFor("unfavourite") { vm.state.value.ytFavoriteIds.isEmpty() }
    }

    @Test
    fun emptyMalformedAndUnknownLinksShowTheirErrors() {
        val vm = viewModel()
        // An empty URL is rejected with an error at once, before any request.
        vm.analyze()
        assertEquals("الرجاء إدخال رابط", vm.state.value.urlError)
        vm.setUrl("https://example.com/watch?v=sineLesson1")
        vm.analyze()
        // A link from another host fails the same check and stays in the INPUT phase.
        assertEquals("رابط YouTube غير صحيح" to YoutubePhase.INPUT, vm.state.value.urlError to vm.state.value.phase)
        // A well-formed link the server doesn't know ends in the error phase with its reason.
        vm.setUrl("https://youtu.be/missingClip")
        // A well-formed YouTube link goes to the server, and the server's "not found" reason
        // becomes the ERROR phase's message.
        vm.analyze()
        AppHarness.idle(30_000) { vm.state.value.phase == YoutubePhase.ERROR }
        assertEquals(vm.state.value.toString(), YoutubePhase.ERROR, vm.state.value.phase)
        assertTrue(vm.state.value.error!!, vm.state.value.error!!.contains("not found"))
    }
}
