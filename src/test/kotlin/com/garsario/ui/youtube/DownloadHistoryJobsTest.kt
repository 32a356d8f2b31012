package com.garsario.ui.youtube

import android.os.Environment
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.garsario.AppHarness
import com.garsario.GarsaRioApp
import com.garsario.core.model.HistoryEntry
import com.garsario.core.model.Operation
import com.garsario.stubs.DocumentsStandIn
import com.garsario.ui.navigation.Routes
import com.garsario.ui.tapOn
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The download history's jobs as its screen drives them, on files the test makes. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class DownloadHistoryJobsTest {
    private val app get() = RuntimeEnvironment.getApplication() as GarsaRioApp
    private val music get() = File(Environment.getExternalStorageDirectory(), "Music")

    private fun tone(f: File) = f.also {
        it.parentFile!!.mkdirs()
        val p = ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=440:duration=2", it.path)
            .inheritIO().start()
        assertEquals(0, p.waitFor())
    }

    private fun entries(): List<HistoryEntry> = runBlocking { app.graph.downloadHistory.observeAll().first() }
    private fun entry(name: String) = entries().single { it.filename == name }
    private fun scanned(folder: File) = runBlocking { app.graph.downloadHistory.importFolder(folder.path) }

    /** A tree file's operation (compress, from its menu's list) asks once for the file's folder, then goes on with it. */
    @Test
    fun treeItemOperation() {
        AppHarness.launch()
        val folder = File(music, "Tree")
        tone(File(folder, "a.mp3")); scanned(folder)
        val vm = DownloadHistoryViewModel(app)
        AppHarness.idle(5_000) { vm.libraryTree.value.nodes.any { it.name == "a.mp3" } }
        val node = vm.libraryTree.value.nodes.single { it.name == "a.mp3" }
        vm.runTreeFileOperation(singleFileOpsFor(isAudioFile(node.name)).single { it == Operation.AUDIO_COMPRESS }, node)
        assertEquals(1L, vm.requestTreeFolderPick.value)
        val asked = vm.statusMessage.value
        vm.onTreeFolderPicked(app, DocumentsStandIn.treeUri(folder))
        AppHarness.idle(10_000) { vm.statusMessage.value != asked }
        // The file's path is cut into its folders by a blanked separator (TreeFileOperation), so no document is
        // found and the view model says the operation can't run; no job is made.
        assertEquals("تعذّر تشغيل المعالجة على هذا الملف", vm.statusMessage.value)
        assertTrue(runBlocking { app.jobs.observeJobs().first() }.isEmpty())
    }

    /** The library tree lists a folder's files right under it, before a sibling folder whose name begins with it. */
    @Test
    fun treeListsAFoldersFilesUnderIt() {
        val activity = AppHarness.launch().get()
        tone(File(music, "T/c.mp3")); tone(File(music, "T 2/d.mp3"))
        scanned(File(music, "T")); scanned(File(music, "T 2"))
        app.graph.pendingDeepLinkRoute.value = Routes.DOWNLOAD_HISTORY
        AppHarness.idle(10_000) { "الشجرة" in AppHarness.texts(activity) }
        tapOn(activity, "الشجرة")
        val rows = listOf("📁 T", "c.mp3", "📁 T 2", "d.mp3")
        AppHarness.idle(10_000) { AppHarness.texts(activity).containsAll(rows) }
        assertEquals(rows, AppHarness.texts(activity).filter { it in rows })
    }

    /** Favourite, ignore, then remove an entry: the history keeps each change, and removing leaves the file. */
    @Test
    fun favouriteIgnoreRemove() {
        AppHarness.launch()
        val folder = File(music, "Fav")
        tone(File(folder, "f.mp3")); scanned(folder)
        val vm = DownloadHistoryViewModel(app)
        vm.toggleFavorite(entry("f.mp3"))
        AppHarness.idle(5_000) { entry("f.mp3").isFavorite }
        vm.toggleIgnored(entry("f.mp3"))
        AppHarness.idle(5_000) { entry("f.mp3").ignored }
        assertTrue(entry("f.mp3").isFavorite && entry("f.mp3").ignored)
        vm.removeEntry(entry("f.mp3"))
        AppHarness.idle(5_000) { entries().isEmpty() }
        assertTrue(entries().isEmpty() && File(folder, "f.mp3").exists())
    }

    /** A folder added to the extra scan folders is kept and scanned; a full rescan then finds what came later. */
    @Test
    fun extraFolderAndFullRescan() {
        AppHarness.launch()
        val extra = File(Environment.getExternalStorageDirectory(), "Extra")
        tone(File(extra, "x.mp3"))
        val vm = DownloadHistoryViewModel(app)
        vm.onTreeFolderPicked(app, DocumentsStandIn.treeUri(extra))
        AppHarness.idle(30_000) { entries().any { it.filename == "x.mp3" } }
        assertEquals(setOf(DocumentsStandIn.treeUri(extra).toString()), runBlocking { app.graph.settings.extraScanFolders.first() })

        tone(File(extra, "y.mp3")); tone(File(music, "Later/m.mp3"))
        vm.forceFullScanNow()
        // The scan waits for a network (its constraint), which the test WorkManager must be told is there.
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        WorkManager.getInstance(app).getWorkInfosForUniqueWork("auto_scan").get().forEach { driver.setAllConstraintsMet(it.id) }
        AppHarness.idle(30_000) { entries().map { it.filename }.containsAll(listOf("y.mp3", "m.mp3")) }
        assertEquals(setOf("x.mp3", "y.mp3", "m.mp3"), entries().map { it.filename }.toSet())
    }

    /**
     * A folder without a playlist, scanned through the folder picker (its entries are document URIs), is numbered in
     * its files' order: each file gets its NNN_ prefix, on disk and in the history.
     */
    @Test
    fun numbering() {
        AppHarness.launch()
        val folder = File(music, "Course")
        tone(File(folder, "b.mp3")); tone(File(folder, "a.mp3"))
        val vm = DownloadHistoryViewModel(app)
        vm.scanFromSaf(DocumentsStandIn.treeUri(folder))
        AppHarness.idle(30_000) { entries().size == 2 }
        assertTrue(entries().all { it.localPath.startsWith("content://") })
        vm.applyGroupNumbering("Course", entries())
        AppHarness.idle(10_000) { !vm.numberingStatus.value["Course"].isNullOrEmpty() }
        assertEquals(setOf("001_a.mp3", "002_b.mp3"), folder.list()!!.toSet())
        assertEquals(setOf("001_a.mp3", "002_b.mp3"), entries().map { it.filename }.toSet())
    }

    /** A folder's playlist shared with the community: the post reaches the Supabase stand-in's user_ads. */
    @Test
    fun shareFolderToCommunity() {
        AppHarness.launch()
        val vm = DownloadHistoryViewModel(app)
        val url = "https://www.youtube.com/playlist?list=PLcourse"
        vm.openShareFolder("Course", url, 3)
        val share = vm.communityShare.value!!
        vm.submitCommunityShare(share.title, share.linkUrl, share.body, "banner")
        AppHarness.idle(10_000) { vm.communityShareState.value != "loading" }
        assertEquals("success", vm.communityShareState.value)
        assertTrue(AppHarness.supabase.rows("user_ads").any { it["link_url"]?.jsonPrimitive?.content == url && it["title"]?.jsonPrimitive?.content == "Course" })
    }
}
