/*
 * Runs ProcessingWorker directly over jobs written into the DAO. job() uses the host's ffmpeg to
 * make a 2-second 440 Hz tone per name, then inserts a JobEntity whose output folder is the
 * Music/in tree URI, plus one JobItemEntity per file. run() builds the worker with that job id and
 * calls doWork, without WorkManager scheduling. Each test then reads the folders the worker made
 * beside or inside Music/in, measures durations with the app's engine, and checks the statuses the
 * worker wrote back.
 */
package com.garsario.work

import android.Manifest
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import com.garsario.GarsaRioApp
import com.garsario.core.model.JobParams
import com.garsario.data.db.JobEntity
import com.garsario.data.db.JobItemEntity
import com.garsario.data.db.JobStatus
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProcessingWorkerTest {
    private val app get() = RuntimeEnvironment.getApplication() as GarsaRioApp
    private val inDir get() = File(Environment.getExternalStorageDirectory(), "Music/in")

    /** All-files access, a folder Music/in on the shared storage with a tone per name, and a job over them. */
    private fun job(type: String, params: JobParams, vararg names: String, uri: (tree: Uri, File) -> String): Long = runBlocking {
        // Granted so the worker can reach files on shared storage through their paths.
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        inDir.mkdirs()
        val files = names.map { name ->
            File(inDir, name).also {
                val p = ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=440:duration=2", it.absolutePath)
                    .inheritIO().start()
                // A nonzero ffmpeg exit fails the test before any job is inserted.
                assertEquals(0, p.waitFor())
            }
        }
        // The tree for primary:Music/in, used as the job's output folder and as the base for
        // document URIs.
        val tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Music/in")
        val jobId = app.graph.dao.insertJob(JobEntity(type = type, title = type, paramsJson = params.toJson(),
            outputFolderUri = tree.toString(), total = names.size, createdAt = 1L))
        // orderIndex follows the order of the names passed in; the lambda picks whether an input
        // is a document URI or a plain file URI.
        app.graph.dao.insertItems(files.mapIndexed { i, f ->
            JobItemEntity(jobId = jobId, orderIndex = i, inputUri = uri(tree, f), displayName = f.name)
        })
        jobId
    }

    private fun run(jobId: Long): ListenableWorker.Result = runBlocking {
        // doWork runs inline, so the returned Result is the job's final outcome.
        TestListenableWorkerBuilder<ProcessingWorker>(app)
            .setInputData(workDataOf(ProcessingWorker.KEY_JOB_ID to jobId)).build().doWork()
    }

    /** A speed job: the worker writes "<folder> سرعة/<name>_1.25" beside the input folder. */
    @Test
    fun speedJobWritesOutputBesideInputAndMarksJobDone() = runBlocking {
        val jobId = job("AUDIO_SPEED", JobParams(speedFactor = 1.25f), "tone.wav") { tree, f ->
            DocumentsContract.buildDocumentUriUsingTree(tree, "primary:Music/in/${f.name}").toString()
        }
        assertEquals(ListenableWorker.Result.success(), run(jobId))
        // The output has no extension and sits in a new sibling folder of Music/in.
        val out = File(inDir.parentFile, "in سرعة/tone_1.25")
        assertTrue(out.length() > 0)
        // The 2 s tone sped up by 1.25 lasts 2000 / 1.25 = 1600 ms, with 100 ms tolerance.
        assertEquals(1600.0, app.graph.engine.durationMs(out.absolutePath).toDouble(), 100.0)
        val job = app.graph.dao.getJob(jobId)!!
        assertEquals(JobStatus.DONE to 1, job.status to job.completed)
        // The item's sizeOut must match the written file's length.
        assertEquals(out.length(), app.graph.dao.getItems(jobId).single().sizeOut)
    }

    /** A merge job: both inputs end up in one file in "<folder> مدمج", and every item is DONE. */
    @Test
    fun mergeJobJoinsInputsIntoOneFile() = runBlocking {
        // File URIs here, rather than document URIs, so this worker path takes plain files.
        val jobId = job("AUDIO_MERGE", JobParams(), "a.wav", "b.wav") { _, f -> Uri.fromFile(f).toString() }
        assertEquals(ListenableWorker.Result.success(), run(jobId))
        val out = File(inDir.parentFile, "in مدمج").listFiles()!!.single()
        // Two 2 s tones joined give 4000 ms, with 150 ms tolerance.
        assertEquals(4000.0, app.graph.engine.durationMs(out.absolutePath).toDouble(), 150.0)
        assertEquals(JobStatus.DONE, app.graph.dao.getJob(jobId)!!.status)
        assertEquals(listOf(JobStatus.DONE, JobStatus.DONE), app.graph.dao.getItems(jobId).map { it.status })
    }

    /** A series job run again, as after its process was killed before the job was marked done, leaves the items it moved DONE. */
    @Test
    fun seriesJobRunAgainKeepsItsMovedItemsDone() = runBlocking {
        val jobId = job("AUDIO_SERIES", JobParams(), "قصة 1.wav", "قصة 2.wav") { tree, f ->
            DocumentsContract.buildDocumentUriUsingTree(tree, "primary:Music/in/${f.name}").toString()
        }
        assertEquals(ListenableWorker.Result.success(), run(jobId))
        // Both inputs end up in a subfolder of Music/in.
        assertEquals(2, File(inDir, "قصة").list()!!.size)
        assertEquals(listOf(JobStatus.DONE, JobStatus.DONE), app.graph.dao.getItems(jobId).map { it.status })
        // Setting the job back to RUNNING with 2 completed mimics a process killed before the job
        // was marked done.
        app.graph.dao.updateJobStatus(jobId, JobStatus.RUNNING, 2)
        // Its Result is not checked: only the item statuses after the rerun matter here.
        run(jobId)
        assertEquals(listOf(JobStatus.DONE, JobStatus.DONE), app.graph.dao.getItems(jobId).map { it.status })
    }
}
