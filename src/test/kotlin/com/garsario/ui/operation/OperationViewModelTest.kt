package com.garsario.ui.operation

import android.os.Environment
import com.garsario.AppHarness
import com.garsario.AppHarness.graph
import com.garsario.GarsaRioApp
import com.garsario.core.model.Operation
import com.garsario.data.db.JobEntity
import com.garsario.data.db.JobStatus
import com.garsario.stubs.DocumentsStandIn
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

/** Each job as the operation screen drives it: folder picked, start, then the worker through the test WorkManager. */
@RunWith(RobolectricTestRunner::class)
class OperationViewModelTest {
    private val app get() = RuntimeEnvironment.getApplication() as GarsaRioApp
    private val root get() = File(Environment.getExternalStorageDirectory(), "Music")

    /** Files under Music/[dir]: tones from ffmpeg's lavfi (a small video for .mp4), other names as text. */
    private fun folder(dir: String, vararg names: String): File = File(root, dir).also { d ->
        names.forEach { name ->
            val f = File(d, name).apply { parentFile!!.mkdirs() }
            val src = when {
                name.endsWith(".mp4") -> listOf("-f", "lavfi", "-i", "testsrc=duration=2:size=64x48:rate=5", "-f", "lavfi",
                    "-i", "sine=duration=2", "-c:v", "mpeg4", "-c:a", "aac", "-shortest")
                name.endsWith(".wav") || name.endsWith(".mp3") -> listOf("-f", "lavfi", "-i", "sine=frequency=440:duration=2")
                else -> { f.writeText(name); return@forEach }
            }
            val p = ProcessBuilder(listOf("ffmpeg", "-v", "error", "-y") + src + f.absolutePath).inheritIO().start()
            assertEquals(0, p.waitFor())
        }
    }

    /** A view model with [dir] picked, as the folder picker's answer hands it on, once its files and infos are read. */
    private fun picked(op: Operation, dir: File): OperationViewModel = OperationViewModel(app).also { vm ->
        vm.onFolderPicked(DocumentsStandIn.treeUri(dir), op.isAudio, op)
        AppHarness.idle(20_000) { vm.ui.value.folderName != null && !vm.ui.value.loading && !vm.ui.value.loadingInfos }
    }

    /** The job once the worker has finished it. */
    private fun finished(id: Long): JobEntity {
        var job: JobEntity? = null
        AppHarness.idle(60_000) {
            job = runBlocking { graph.dao.getJob(id) }
            job?.status in setOf(JobStatus.DONE, JobStatus.FAILED, JobStatus.CANCELLED)
        }
        return job!!
    }

    private fun start(vm: OperationViewModel, op: Operation): JobEntity {
        val outcome = runBlocking { vm.start(op) }
        assertTrue("$outcome", outcome is OperationViewModel.StartOutcome.Created)
        return finished((outcome as OperationViewModel.StartOutcome.Created).jobId)
    }

    private fun tree(): String = root.walk().map { it.relativeTo(root).path }.sorted().joinToString("\n")

    private fun logs(id: Long) = runBlocking { graph.dao.getLogsOnce(id) }.joinToString("\n") { it.text }

    @After
    fun dropJobs(): Unit = runBlocking {
        // The database outlives the test; other tests count the jobs in it.
        app.jobs.observeJobs().first().forEach { app.jobs.deleteJob(it.id) }
    }

    /** MP3 conversion leaves MP3s and other files aside, writes the output beside the folder, and a second run skips it. */
    @Test
    fun convertJobWritesBesideTheFolderAndSkipsAnExistingOutput() {
        val vm = picked(Operation.AUDIO_CONVERT_MP3, folder("conv", "a.wav", "b.mp3", "notes.txt"))
        assertEquals(listOf("a.wav"), vm.ui.value.files.map { it.name })
        assertEquals(2, vm.ui.value.otherCount)
        assertEquals(1, vm.ui.value.infos.size)
        val job = start(vm, Operation.AUDIO_CONVERT_MP3)
        assertEquals(JobStatus.DONE to 1, job.status to job.completed)
        val out = File(root, "conv MP3").listFiles()!!.single()
        assertTrue(tree(), out.length() > 0)
        val again = runBlocking { vm.confirmStart(Operation.AUDIO_CONVERT_MP3) }!!
        assertEquals(JobStatus.DONE, finished(again).status)
        assertTrue(logs(again), "⏭" in logs(again))
    }
}
