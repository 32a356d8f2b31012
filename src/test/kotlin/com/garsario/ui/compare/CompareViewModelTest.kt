/*
 * Builds two folders that differ in every way compare tells apart, then drives the compare view
 * model over them through DocumentsStandIn tree URIs. The tests cover status rules, list filters,
 * a single-file worker operation, folder deletion and sync. Each test starts from compared, which
 * picks both folders, waits for both URIs, then compares and waits for the scan. Leftovers, shared
 * with the screen test, records the jobs and presets present at construction and deletes only the
 * ones added since.
 */
package com.garsario.ui.compare

import android.Manifest
import android.os.Environment
import com.garsario.AppHarness
import com.garsario.AppHarness.graph
import com.garsario.GarsaRioApp
import com.garsario.core.model.Operation
import com.garsario.data.db.JobStatus
import com.garsario.stubs.DocumentsStandIn
import com.garsario.ui.scan.FileType
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Folders "left" and "right" on the shared storage that differ in every way compare tells apart. */
internal fun makeFolders(): Pair<File, File> {
    val root = Environment.getExternalStorageDirectory()
    val a = File(root, "left").apply { mkdirs() }
    val b = File(root, "right").apply { mkdirs() }
    // Needs ffmpeg on the PATH. It writes a 2-second 440 Hz sine as song.wav so A holds a real
    // audio file, and any exit code but 0 fails.
    val p = ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=440:duration=2", File(a, "song.wav").path)
        .inheritIO().start()
    assertEquals(0, p.waitFor())
    // diff.txt is 1 byte here and 3 bytes in B, so equal names with unequal sizes give DIFF_SIZE.
    File(a, "extra.txt").writeText("x"); File(a, "same.txt").writeText("same"); File(a, "diff.txt").writeText("a")
    File(a, "sub").mkdirs(); File(a, "sub/inner.txt").writeText("in")
    File(b, "same.txt").writeText("same"); File(b, "diff.txt").writeText("abc"); File(b, "new.txt").writeText("n")
    // B's sub is empty, so the folder sub is SAME while sub/inner.txt is only in A.
    File(b, "sub").mkdirs()
    return a to b
}

/**
 * The database and the settings outlive a test and other tests count their rows: what a compare test adds (its
 * session and job rows, the preset a job saves) is removed after it.
 */
internal class Leftovers {
    private val graph = AppHarness.graph
    /**
     * Taken when the object is built, which the Before methods do ahead of each test.
     */
    private val jobsBefore = runBlocking { graph.dao.observeJobs().first().map { it.id }.toSet() }
    private val presetsBefore = runBlocking { graph.settings.presets.first().keys }

    fun remove() = runBlocking {
        // New jobs go through app.jobs.deleteJob, and new preset keys through deletePreset.
        graph.dao.observeJobs().first().filter { it.id !in jobsBefore }.forEach { (RuntimeEnvironment.getApplication() as GarsaRioApp).jobs.deleteJob(it.id) }
        (graph.settings.presets.first().keys - presetsBefore).forEach { graph.settings.deletePreset(it) }
    }
}

/** Compare as its screen drives the view model: both folders picked, then compare. */
@RunWith(RobolectricTestRunner::class)
class CompareViewModelTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var leftovers: Leftovers

    @Before fun note() { leftovers = Leftovers() }
    @After fun clean() = leftovers.remove()

    private fun compared(): Triple<File, File, CompareViewModel> {
        val (a, b) = makeFolders()
        val vm = CompareViewModel(app)
        vm.pickA(DocumentsStandIn.treeUri(a)); vm.pickB(DocumentsStandIn.treeUri(b))
        AppHarness.idle(5000) { vm.ui.value.treeUriB != null && vm.ui.value.treeUriA != null }
        vm.compare()
        AppHarness.idle(10000) { vm.ui.value.scanned }
        return Triple(a, b, vm)
    }

    @Test
    fun statusesFollowPresenceAndSize() {
        val (_, _, vm) = compared()
        assertEquals(mapOf(
            "diff.txt" to CompareStatus.DIFF_SIZE, "extra.txt" to CompareStatus.ONLY_A, "new.txt" to CompareStatus.ONLY_B,
            "same.txt" to CompareStatus.SAME, "song.wav" to CompareStatus.ONLY_A, "sub" to CompareStatus.SAME,
            "sub/inner.txt" to CompareStatus.ONLY_A,
        ), vm.ui.value.items.associate { it.relativePath to it.status })
        // The session row of the compare: done, with the number of differences.
        val session = runBlocking { graph.dao.observeJobs().first() }.first { it.type == Operation.COMPARE_SESSION.name }
        // Five differences: every row except same.txt and sub.
        assertEquals(JobStatus.DONE to 5, session.status to session.completed)
    }

    @Test
    fun filtersSearchTypesAndSortNarrowTheList() {
        val (_, _, vm) = compared()
        fun shown() = vm.filteredItems.map { it.relativePath }
        // FilterMode.SAME leaves out the two SAME rows, same.txt and sub.
        vm.setFilter(FilterMode.SAME)
        assertEquals(listOf("diff.txt", "extra.txt", "new.txt", "song.wav", "sub/inner.txt"), shown())
        vm.setFilter(FilterMode.ONLY_A)
        assertEquals(listOf("extra.txt", "song.wav", "sub/inner.txt"), shown())
        // Search ignores case: INNER matches sub/inner.txt.
        vm.setSearch("INNER")
        assertEquals(listOf("sub/inner.txt"), shown())
        vm.setSearch(""); vm.setSelectedTypes(setOf(FileType.AUDIO))
        assertEquals(listOf("song.wav"), shown())
        vm.setSelectedTypes(emptySet()); vm.setFilter(FilterMode.ALL); vm.setSortMode(SortMode.SIZE)
        // A 2-second wav is far larger than the few-byte text files, so it sorts first by size.
        assertEquals("song.wav", shown().first())
    }

    @Test
    fun runsAnOperationOnOneFileThroughTheWorker() {
        // The worker needs all-files access, which is granted on the shadow before the job starts.
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        val (_, _, vm) = compared()
        // runFileOp returns the job id or null, and the !! fails the test on null.
        val id = runBlocking { vm.runFileOp(Operation.AUDIO_COMPRESS, vm.ui.value.items.first { it.name == "song.wav" }) }!!
        AppHarness.idle(20000) { runBlocking { graph.dao.getJob(id) }!!.status == JobStatus.DONE }
        // One file gives exactly one job item, and its output size must be positive.
        val item = runBlocking { graph.dao.getItems(id) }.single()
        assertEquals(JobStatus.DONE, item.status)
        assertTrue(item.sizeOut > 0)
    }

    /** Deleting a folder from A leaves what B still holds beneath it as B-only. */
    @Test
    fun deletingAFolderFromAKeepsWhatBHoldsBeneathIt() {
        val (_, b, vm) = compared()
        // B now holds sub/inner.txt as well, so after the recompare it sits under sub on both
        // sides.
        File(b, "sub/inner.txt").writeText("in")
        vm.compare()
        AppHarness.idle(10000) { vm.ui.value.scanned }
        var deleted: Boolean? = null
        vm.delete(vm.ui.value.items.single { it.relativePath == "sub" }, fromA = true) { deleted = it }
        AppHarness.idle(5000) { deleted != null }
        // Removing sub from A turns both sub and its child into B-only rows instead of dropping
        // them.
        assertEquals(mapOf("sub" to CompareStatus.ONLY_B, "sub/inner.txt" to CompareStatus.ONLY_B),
            vm.ui.value.items.filter { it.relativePath.startsWith("sub") }.associate { it.relativePath to it.status })
    }

    @Test
    fun syncCopiesOneSidedItemsAcross() {
        val (a, b, vm) = compared()
        vm.sync()
        AppHarness.idle(10000) { !vm.ui.value.syncing }
        assertEquals("in", File(b, "sub/inner.txt").readText())
        assertEquals("n", File(a, "new.txt").readText())
        assertEquals(File(a, "song.wav").length(), File(b, "song.wav").length())
        // Sync fills both sides with one-sided items but leaves diff.txt, whose sizes still
        // differ.
        assertEquals(listOf("diff.txt"), vm.ui.value.items.filter { it.status != CompareStatus.SAME }.map { it.relativePath })
    }
}
