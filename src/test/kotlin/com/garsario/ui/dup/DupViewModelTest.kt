package com.garsario.ui.dup

import android.os.Environment
import com.garsario.AppHarness
import com.garsario.GarsaRioApp
import com.garsario.core.ResultCache
import com.garsario.stubs.DocumentsStandIn
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DupViewModelTest {
    private val app get() = RuntimeEnvironment.getApplication() as GarsaRioApp

    // The database outlives the test; other tests count the jobs in it.
    @After fun dropJobs() = runBlocking { app.graph.dao.observeJobs().first().forEach { app.jobs.deleteJob(it.id) } }

    private fun scan(dir: File, files: Map<String, String>): DupViewModel {
        files.forEach { (path, text) -> File(dir, path).apply { parentFile!!.mkdirs() }.writeText(text) }
        return DupViewModel(app).also {
            it.onFolderPicked(DocumentsStandIn.treeUri(dir))
            AppHarness.idle(20_000) { it.ui.value.scanned && app.graph.backgroundTasks.value.none { t -> t.notifId == 6001 } }
        }
    }

    /** Two equal files and two equal folders are found; deleting one copy of each removes it from disk and the groups. */
    @Test
    fun findsEqualFilesAndFoldersAndDeletesACopy() {
        val dir = File(Environment.getExternalStorageDirectory(), "Download/dup")
        val vm = scan(dir, mapOf("notes.txt" to "same words", "kept.txt" to "same words", "one/a.txt" to "A", "two/a.txt" to "A"))
        assertEquals(setOf(setOf("dup/kept.txt", "dup/notes.txt"), setOf("dup/one/a.txt", "dup/two/a.txt")),
            vm.ui.value.fileGroups.map { g -> g.items.map { it.path }.toSet() }.toSet())
        assertEquals(listOf("dup/one", "dup/two"), vm.ui.value.folderGroups.single().items.map { it.path })
        assertEquals(2, ResultCache.load(app, "dup_last")!!.getJSONArray("fileGroups").length())
        val session = runBlocking { app.graph.dao.observeJobs().first() }.first { it.type == "DUP_SESSION" }
        assertEquals(3, session.completed)

        vm.delete(vm.ui.value.folderGroups.single().items[1], isFolder = true)
        vm.delete(vm.ui.value.fileGroups.first { g -> g.items.any { it.name == "notes.txt" } }.items.first { it.name == "notes.txt" }, isFolder = false)
        AppHarness.idle(5_000) { vm.ui.value.folderGroups.isEmpty() && vm.ui.value.fileGroups.size == 1 }
        assertFalse(File(dir, "two").exists() || File(dir, "notes.txt").exists())
        assertEquals(emptyList<DupGroup>(), vm.ui.value.folderGroups)
    }

    /** Similar names: extension, case, separators and trailing digits are ignored; short or empty-only matches are not groups. */
    @Test
    fun similarNamesGroupByNormalizedNameOnly() {
        val dir = File(Environment.getExternalStorageDirectory(), "Download/names")
        val vm = scan(dir, mapOf("My_Video (2).mp4" to "x", "my video.mkv" to "yy", "ab1.txt" to "1", "ab2.txt" to "22",
            "empty1/" + "e.txt" to "", "empty2/e.txt" to ""))
        assertEquals(listOf(setOf("My_Video (2).mp4", "my video.mkv")),
            vm.ui.value.similarNameGroups.map { g -> g.items.map { it.name }.toSet() })
        assertEquals(emptyList<DupGroup>(), vm.ui.value.fileGroups)
    }
}
