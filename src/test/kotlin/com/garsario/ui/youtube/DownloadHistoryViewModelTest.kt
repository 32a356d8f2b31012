/*
 * Scans a folder of two generated tones through DownloadHistoryViewModel, then round-trips the
 * history through its JSON export and import. scanFromSaf passes the picked tree to the
 * library-scan worker, so the test waits on the entries and the status message rather than on the
 * call. exportJson, removeEntry and importJson likewise return before their work lands, so each is
 * followed by an AppHarness.idle wait on the file or on the filtered entries.
 */
package com.garsario.ui.youtube

import android.net.Uri
import android.os.Environment
import com.garsario.AppHarness
import com.garsario.GarsaRioApp
import com.garsario.stubs.DocumentsStandIn
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DownloadHistoryViewModelTest {
    private val app get() = RuntimeEnvironment.getApplication() as GarsaRioApp

    /**
     * Makes a two-second 440 Hz tone at f with the ffmpeg binary found on the path, so a missing
     * or failing ffmpeg fails the test here rather than at the scan.
     */
    private fun tone(f: File) = f.also {
        it.parentFile!!.mkdirs()
        val p = ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=440:duration=2", it.path)
            .inheritIO().start()
        assertEquals(0, p.waitFor())
    }

    // The database outlives each test: only this folder's entries count.
    private fun entries() = runBlocking { app.graph.downloadHistory.observeAll().first() }.filter { "Music/Course" in it.localPath || it.subFolder == "Course" }

    /** A picked folder is scanned into the history by the library-scan worker; the view model reports the worker's count. */
    @Test
    fun scanFolderThenExportAndImport() {
        AppHarness.launch()
        val folder = File(Environment.getExternalStorageDirectory(), "Music/Course")
        tone(File(folder, "01 intro.mp3")); tone(File(folder, "02 next.mp3"))
        val vm = DownloadHistoryViewModel(app)
        vm.scanFromSaf(DocumentsStandIn.treeUri(folder))
        // Both conditions are needed, because the entries can appear before the view model posts
        // its count.
        AppHarness.idle(30_000) { entries().size == 2 && vm.statusMessage.value != null }
        assertEquals(setOf("01 intro.mp3", "02 next.mp3"), entries().map { it.filename }.toSet())
        // Only checks that the count 2 appears somewhere in the message, not its wording.
        assertTrue(vm.statusMessage.value!!.contains("2"))

        // Export to a JSON file, clear the history, import it again.
        val out = File(app.filesDir, "garsario_history.json").apply { createNewFile() }
        vm.exportJson(Uri.fromFile(out))
        AppHarness.idle(10_000) { out.length() > 0 }
        // Entries are removed one at a time through the view model, and the wait below must see
        // the history empty before the import starts.
        entries().forEach { vm.removeEntry(it) }
        AppHarness.idle(10_000) { entries().isEmpty() }
        vm.importJson(Uri.fromFile(out))
        AppHarness.idle(10_000) { entries().size == 2 }
        // The import restores the same two entries that the export wrote.
        assertEquals(2, entries().size)
    }
}
