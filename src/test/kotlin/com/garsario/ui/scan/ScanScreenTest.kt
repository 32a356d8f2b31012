/*
 * Drives the scan screen end to end under Robolectric. Real MP3 files are made with the ffmpeg
 * command-line tool. The folder picker's result is fed back by hand. The test then waits on both
 * the on-screen texts and the job rows in the app's database. The scan is judged by its
 * SCAN_SESSION job row, and the compress step by its AUDIO_COMPRESS_INPLACE row, after which the
 * file is probed again for its new bitrate. The @After step removes the jobs and the compress
 * preset a run leaves behind.
 */
package com.garsario.ui.scan

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Environment
import com.garsario.AppHarness
import com.garsario.GarsaRioApp
import com.garsario.R
import com.garsario.core.MediaProbe
import com.garsario.core.model.Operation
import com.garsario.data.db.JobStatus
import com.garsario.stubs.DocumentsStandIn
import com.garsario.ui.closeApp
import com.garsario.ui.tapOn
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScanScreenTest {
    private val app get() = RuntimeEnvironment.getApplication() as GarsaRioApp

    // The database and settings outlive the test; other tests count the jobs and presets in them.
    @After fun dropJobs() = runBlocking {
        // Takes one snapshot of the job list through first() and deletes each job by id through
        // the app's job layer.
        app.graph.dao.observeJobs().first().forEach { app.jobs.deleteJob(it.id) }
        app.graph.settings.deletePreset(app.getString(R.string.op_compress))
    }

    /** A 3 s tone encoded as MP3 at [kbps]. */
    private fun tone(f: File, kbps: Int) = f.also {
        it.parentFile!!.mkdirs()
        // lavfi's sine source makes a 440 Hz tone lasting 3 s, and -b:a sets the bitrate, so 320
        // becomes "320k". -y overwrites a file left by an earlier run.
        val p = ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=440:duration=3", "-b:a", "${kbps}k", it.path)
            .inheritIO().start()
        // A nonzero ffmpeg exit fails the test here, before the app sees a broken file. A missing
        // ffmpeg binary makes start() throw instead.
        assertEquals(0, p.waitFor())
    }

    /**
     * From the home screen: the scan screen asks for a folder first; the picked folder's 320 kbps MP3 is found above the
     * 96 kbps threshold, and Compress runs the in-place job through the worker, which brings it to the 32 kbps target.
     */
    @Test
    fun scanFromHomeCompressesTheUncompressedFileInPlace() {
        // Granted on the shadow application, so the app's permission check passes without a
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        val dir = File(Environment.getExternalStorageDirectory(), "Music/scan")
        val hi = tone(File(dir, "hi.mp3"), 320)
        // At 64 kbps this file is not above the 96 kbps threshold. Only hi.mp3 counts as not
        // compressed, while both files count in the total. Its subfolder also makes the scan walk
        // below dir.
        tone(File(dir, "sub/lo.mp3"), 64)
        val controller = AppHarness.launch()
        val activity = controller.get()
        tapOn(activity, "Tools")
        tapOn(activity, "Scan folder")
        assertTrue(AppHarness.texts(activity).toString(), "Find audio files that are not compressed" in AppHarness.texts(activity))

        tapOn(activity, "Pick folder")
        val picker = shadowOf(activity).nextStartedActivityForResult
        // No picker is shown. Its pending request is answered with the tree URI for dir, as a
        // picker result would be.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(DocumentsStandIn.treeUri(dir)))
        val session = { runBlocking { app.graph.dao.observeJobs().first() }.firstOrNull { it.type == Operation.SCAN_SESSION.name } }
        // Both conditions are needed, since the summary text and the session row's completed count
        // of 2 may settle at different times.
        AppHarness.idle(30_000) { "Not compressed: 1" in AppHarness.texts(activity) && session()?.completed == 2 }
        // The expected total is the size of every file under dir (here the two MP3s), formatted
        // with MediaProbe.humanSize.
        assertTrue(AppHarness.texts(activity).toString(), "Total files: 2 · ${MediaProbe.humanSize(dir.walk().filter { it.isFile }.sumOf { it.length() })}" in AppHarness.texts(activity))
        assertEquals(JobStatus.DONE to 2, session()?.status to session()?.completed)

        // Tapped twice: a second control with the same Compress label is expected after the first
        // tap.
        tapOn(activity, "Compress")
        tapOn(activity, "Compress")
        val job = { runBlocking { app.graph.dao.observeJobs().first() }.firstOrNull { it.type == Operation.AUDIO_COMPRESS_INPLACE.name } }
        AppHarness.idle(60_000) { job()?.status == JobStatus.DONE }
        assertEquals(JobStatus.DONE, job()?.status)
        // The second value of probe's pair is read as the bitrate in kbps. The range 24..40 allows
        // for encoder drift around the 32 kbps target.
        val kbps = MediaProbe.probe(app, hi.path, hi.length()).second
        assertTrue("$kbps kbps", kbps in 24..40)
        closeApp(controller)
    }
}
