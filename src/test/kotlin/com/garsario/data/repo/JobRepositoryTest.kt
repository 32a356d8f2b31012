/*
 * Drives JobRepository over a real AppGraph. It covers creating and enqueueing a job, pausing it,
 * exporting pending jobs to a JSON file in Downloads, retrying or rerunning a job into a new one,
 * and undoing a rename from its log lines. The test WorkManager is set up before the graph so that
 * enqueueing has a manager to go to. fourStateJob writes rows straight through the DAO, giving the
 * repository a job whose item states are known.
 */
package com.garsario.data.repo

import android.app.Application
import android.net.Uri
import android.os.Environment
import androidx.work.testing.WorkManagerTestInitHelper
import com.garsario.AppGraph
import com.garsario.GarsaRioApp
import com.garsario.HarnessApp
import com.garsario.core.model.JobParams
import com.garsario.core.model.Operation
import com.garsario.data.db.JobEntity
import com.garsario.data.db.JobItemEntity
import com.garsario.data.db.JobStatus
import com.garsario.data.saf.MediaRef
import com.garsario.stubs.AndroidKeyStoreStandIn
import com.garsario.stubs.DocumentsStandIn
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class JobRepositoryTest {

    @Test
    fun jobIsCreatedPausedAndExported() = runBlocking {
        AndroidKeyStoreStandIn.install()
        val app = RuntimeEnvironment.getApplication()
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        val graph = AppGraph(app)
        val repo = JobRepository(app, graph)
        // Both inputs share the name a.mp3, so the second item's display name becomes a (2).mp3.
        val files = listOf("a.mp3", "a.mp3").map { MediaRef("content://x/$it", it, "audio/mpeg", 10L, 0L) }
        val id = repo.createAndEnqueue(Operation.AUDIO_SPEED, JobParams(), Uri.parse("content://tree"), files)
        // A log line written through the DAO shows up in the repository's log flow.
        graph.dao.appendLog(id, "started")

        assertEquals(listOf("a.mp3", "a (2).mp3"), repo.observeItems(id).first().map { it.displayName })
        assertEquals(listOf("started"), repo.observeLogs(id).first().map { it.text })
        repo.pauseJob(id)
        assertEquals(JobStatus.PAUSED, repo.observeJob(id).first()!!.status)

        repo.exportPendingJobs()
        // The export is written to Download/GarsaRio/garsario_jobs.json as a JSON array of job
        // objects.
        val out = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "GarsaRio/garsario_jobs.json")
        val job = JSONArray(out.readText()).getJSONObject(0)
        assertEquals(id, job.getLong("id"))
        // The total counts both items.
        assertEquals(2, job.getInt("total"))
    }

    /** A job of four items in four states: the first DONE, then FAILED (with an error), CANCELLED and PENDING. */
    private suspend fun fourStateJob(graph: AppGraph): Long {
        val id = graph.dao.insertJob(JobEntity(type = "AUDIO_SPEED", title = "speed", paramsJson = "{\"speedFactor\":1.5}",
            outputFolderUri = "content://tree", status = JobStatus.FAILED, total = 4, completed = 1, createdAt = 1L))
        // Every item gets progress 40, an input size, an output size and relativePath sub, so the
        // tests can see which fields a new job keeps.
        graph.dao.insertItems(listOf(JobStatus.DONE, JobStatus.FAILED, JobStatus.CANCELLED, JobStatus.PENDING).mapIndexed { i, st ->
            JobItemEntity(jobId = id, orderIndex = i, inputUri = "content://x/$i", displayName = "$i.mp3", status = st,
                progress = 40, error = if (st == JobStatus.FAILED) "boom" else null, relativePath = "sub", sizeIn = 9L, sizeOut = 3L)
        })
        return id
    }

    /**
     * Retry takes the failed items alone into a new job, as fresh pending items numbered from 0; rerun takes every
     * item not done, under the same title, parameters and folder. A job with nothing to take makes no new job.
     */
    @Test
    fun retryTakesFailedItemsAndRerunTakesEveryUnfinishedOne() = runBlocking {
        AndroidKeyStoreStandIn.install()
        val app = RuntimeEnvironment.getApplication()
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        val graph = AppGraph(app)
        val repo = JobRepository(app, graph)
        val id = fourStateJob(graph)
        // The newest job is the one with the highest id, so a call that makes no job leaves it
        // unchanged.
        val newest = { runBlocking { graph.dao.observeJobs().first().maxBy { it.id } } }

        assertEquals(true, repo.retryFailedItems(id))
        val retry = newest()
        // The retried item keeps its input, name, relative path and input size. Its status,
        // progress, error and output size take their defaults, and its orderIndex starts at 0.
        assertEquals(listOf(JobItemEntity(id = graph.dao.getItems(retry.id).single().id, jobId = retry.id, orderIndex = 0,
            inputUri = "content://x/1", displayName = "1.mp3", relativePath = "sub", sizeIn = 9L)), graph.dao.getItems(retry.id))
        // The new job copies the source job's parameters exactly and starts PENDING with a total
        // of 1.
        assertEquals(Triple(1, "{\"speedFactor\":1.5}", JobStatus.PENDING), Triple(retry.total, retry.paramsJson, retry.status))

        assertEquals(true, repo.rerunJob(id))
        val rerun = newest()
        // Items 1, 2 and 3 are not done, so all three are taken and renumbered 0 to 2.
        assertEquals(listOf("1.mp3", "2.mp3", "3.mp3"), graph.dao.getItems(rerun.id).map { it.displayName })
        assertEquals(listOf(0, 1, 2), graph.dao.getItems(rerun.id).map { it.orderIndex })
        assertEquals(setOf(JobStatus.PENDING), graph.dao.getItems(rerun.id).map { it.status }.toSet())
        assertEquals(listOf("speed", "content://tree", "3"), listOf(rerun.title, rerun.outputFolderUri, rerun.total.toString()))

        // The retry job's one item is failed again after being done: nothing failed is left to retry in a job all done.
        graph.dao.getItems(retry.id).forEach { graph.dao.updateItem(it.id, JobStatus.DONE, 100, null) }
        assertEquals(false to false, repo.retryFailedItems(retry.id) to repo.rerunJob(retry.id))
        // No new job was made by either call.
        assertEquals(rerun.id, newest().id)
    }

    /**
     * Undo renames back the done items that the log names ("✔ old → new"), in their sub-folder; an item with no
     * such line, or not done, keeps its name.
     */
    @Test
    @Config(application = HarnessApp::class)
    fun undoRenameRestoresTheNamesTheLogRecords() = runBlocking {
        val app = RuntimeEnvironment.getApplication() as GarsaRioApp
        // Real files under external storage, reached through a tree URI from
        // DocumentsStandIn.treeUri.
        val dir = File(Environment.getExternalStorageDirectory(), "Music/undo")
        listOf("cd1/01 - a.mp3", "02 - b.mp3", "03 - c.mp3").forEach { File(dir, it).apply { parentFile!!.mkdirs(); writeText("x") } }
        val id = app.graph.dao.insertJob(JobEntity(type = "AUDIO_RENAME", title = "rename", paramsJson = "{}",
            outputFolderUri = DocumentsStandIn.treeUri(dir).toString(), status = JobStatus.DONE, createdAt = 1L))
        app.graph.dao.insertItems(listOf(
            JobItemEntity(jobId = id, orderIndex = 0, inputUri = "", displayName = "1 a.mp3", status = JobStatus.DONE, relativePath = "cd1"),
            JobItemEntity(jobId = id, orderIndex = 1, inputUri = "", displayName = "2 b.mp3", status = JobStatus.DONE),
            JobItemEntity(jobId = id, orderIndex = 2, inputUri = "", displayName = "3 c.mp3", status = JobStatus.FAILED),
        ))
        // Only lines starting with ✔ record a rename. The middle line notes a skipped file, and
        // the third item is FAILED, so only the first item qualifies.
        listOf("✔ 1 a.mp3 → 01 - a.mp3", "• تُرك: 2 b.mp3", "✔ 3 c.mp3 → 03 - c.mp3").forEach { app.graph.dao.appendLog(id, it) }

        // One file is renamed back: cd1/01 - a.mp3 becomes 1 a.mp3, found in its item's
        // relativePath.
        assertEquals(1, app.jobs.undoRename(id))
        assertEquals(listOf("1 a.mp3"), File(dir, "cd1").list()!!.toList())
        assertEquals(setOf("02 - b.mp3", "03 - c.mp3", "cd1"), dir.list()!!.toSet())
        app.jobs.deleteJob(id)
    }
}
