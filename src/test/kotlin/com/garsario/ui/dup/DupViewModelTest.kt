package com.garsario.ui.dup

import android.os.Environment
import com.garsario.AppHarness
import com.garsario.GarsaRioApp
import com.garsario.stubs.DocumentsStandIn
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DupViewModelTest {
    private val app get() = RuntimeEnvironment.getApplication() as GarsaRioApp

    // The database outlives the test; other tests count the jobs in it.
    @After fun dropJobs() = runBlocking { app.graph.dao.observeJobs().first().forEach { app.jobs.deleteJob(it.id) } }

    /**
     * Grouping rules: similar names ignore extension, case, separators and trailing digits; names shorter than 3
     * characters after that make no group; empty files are never content duplicates.
     */
    @Test
    fun similarNamesGroupByNormalizedNameAndEmptyFilesAreNoDuplicates() {
        val dir = File(Environment.getExternalStorageDirectory(), "Download/names")
        mapOf("My_Video (2).mp4" to "x", "my video.mkv" to "yy", "ab1.txt" to "1", "ab2.txt" to "22", "e1.txt" to "", "e2.txt" to "")
            .forEach { (path, text) -> File(dir, path).apply { parentFile!!.mkdirs() }.writeText(text) }
        val vm = DupViewModel(app)
        vm.onFolderPicked(DocumentsStandIn.treeUri(dir))
        AppHarness.idle(20_000) { vm.ui.value.scanned }
        assertEquals(listOf(setOf("My_Video (2).mp4", "my video.mkv")), vm.ui.value.similarNameGroups.map { g -> g.items.map { it.name }.toSet() })
        assertEquals(emptyList<DupGroup>(), vm.ui.value.fileGroups)
    }

    /** A deleted folder takes the files beneath it out of the groups too. */
    @Test
    fun deletingAFolderDropsTheFilesBeneathIt() {
        val dir = File(Environment.getExternalStorageDirectory(), "Download/twins")
        listOf("a/song.txt", "b/song.txt").forEach { File(dir, it).apply { parentFile!!.mkdirs() }.writeText("la la") }
        val vm = DupViewModel(app)
        vm.onFolderPicked(DocumentsStandIn.treeUri(dir))
        AppHarness.idle(20_000) { vm.ui.value.scanned }
        assertEquals(1, vm.ui.value.fileGroups.size)
        vm.delete(vm.ui.value.folderGroups.single().items.first { it.name == "a" }, isFolder = true)
        AppHarness.idle(5_000) { vm.ui.value.folderGroups.isEmpty() }
        assertEquals(listOf(emptyList<DupGroup>(), emptyList()), listOf(vm.ui.value.folderGroups, vm.ui.value.fileGroups))
        assertEquals(false, File(dir, "a").exists())
    }
}
