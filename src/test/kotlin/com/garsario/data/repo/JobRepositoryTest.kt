package com.garsario.data.repo

import android.app.Application
import android.net.Uri
import android.os.Environment
import androidx.work.testing.WorkManagerTestInitHelper
import com.garsario.AppGraph
import com.garsario.core.model.JobParams
import com.garsario.core.model.Operation
import com.garsario.data.db.JobStatus
import com.garsario.data.saf.MediaRef
import com.garsario.stubs.AndroidKeyStoreStandIn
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
        val files = listOf("a.mp3", "a.mp3").map { MediaRef("content://x/$it", it, "audio/mpeg", 10L, 0L) }
        val id = repo.createAndEnqueue(Operation.AUDIO_SPEED, JobParams(), Uri.parse("content://tree"), files)
        graph.dao.appendLog(id, "started")

        assertEquals(listOf("a.mp3", "a (2).mp3"), repo.observeItems(id).first().map { it.displayName })
        assertEquals(listOf("started"), repo.observeLogs(id).first().map { it.text })
        repo.pauseJob(id)
        assertEquals(JobStatus.PAUSED, repo.observeJob(id).first()!!.status)

        repo.exportPendingJobs()
        val out = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "GarsaRio/garsario_jobs.json")
        val job = JSONArray(out.readText()).getJSONObject(0)
        assertEquals(id, job.getLong("id"))
        assertEquals(2, job.getInt("total"))
    }
}
