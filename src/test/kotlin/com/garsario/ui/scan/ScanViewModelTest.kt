package com.garsario.ui.scan

import android.Manifest
import android.os.Environment
import com.garsario.AppHarness
import com.garsario.GarsaRioApp
import com.garsario.core.MediaProbe
import com.garsario.core.model.Operation
import com.garsario.data.db.JobStatus
import com.garsario.data.saf.MediaRef
import com.garsario.stubs.DocumentsStandIn
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScanViewModelTest {
    private val app get() = RuntimeEnvironment.getApplication() as GarsaRioApp

    // The database outlives the test; other tests count the jobs in it.
    @After fun dropJobs() = runBlocking { app.graph.dao.observeJobs().first().forEach { app.jobs.deleteJob(it.id) } }

    /** A 3 s tone encoded as MP3 at [kbps]. */
    private fun tone(f: File, kbps: Int) = f.also {
        it.parentFile!!.mkdirs()
        val p = ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=440:duration=3", "-b:a", "${kbps}k", it.path)
            .inheritIO().start()
        assertEquals(0, p.waitFor())
    }

    /** Scan finds the 320 kbps file above the 96 kbps threshold; the in-place job brings it to the 32 kbps target. */
    @Test
    fun scanFindsTheUncompressedFileAndTheJobCompressesItInPlace() {
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        val dir = File(Environment.getExternalStorageDirectory(), "Music/scan")
        val hi = tone(File(dir, "hi.mp3"), 320)
        tone(File(dir, "sub/lo.mp3"), 64)
        val vm = ScanViewModel(app)
        vm.onFolderPicked(DocumentsStandIn.treeUri(dir))
        AppHarness.idle(30_000) { vm.ui.value.done && app.graph.backgroundTasks.value.none { it.notifId == 6002 } }
        assertEquals(listOf("(الجذر)", "sub"), vm.ui.value.groups.map { it.folder })
        assertEquals(1, vm.uncompressedCount)
        val session = runBlocking { app.graph.dao.observeJobs().first() }.first { it.type == Operation.SCAN_SESSION.name }
        assertEquals(JobStatus.DONE to 2, session.status to session.completed)

        val jobId = runBlocking { vm.compressUncompressed() }!!
        AppHarness.idle(60_000) { runBlocking { app.graph.dao.getJob(jobId)!!.status } == JobStatus.DONE }
        assertEquals(JobStatus.DONE, runBlocking { app.graph.dao.getJob(jobId)!!.status })
        val kbps = MediaProbe.probe(app, hi.path, hi.length()).second
        assertTrue("$kbps kbps", kbps in 24..40)
    }

    /** Group rules: only bitrates strictly above the threshold count, and unread (0) bitrates leave the minimum. */
    @Test
    fun groupCountsOnlyBitratesAboveTheThreshold() {
        fun f(kbps: Int) = ScanFile(MediaRef("u$kbps", "$kbps.mp3", "audio/mpeg", 1L, 0L, ""), 1000L, kbps)
        val g = ScanGroup("x", listOf(f(0), f(96), f(128)))
        assertEquals(1, g.uncompressed(96))
        assertEquals(96 to 128, g.kbpsMin to g.kbpsMax)
        assertEquals(false, g.uniform)
        assertEquals(true, ScanGroup("y", listOf(f(120), f(128))).uniform)
    }
}
