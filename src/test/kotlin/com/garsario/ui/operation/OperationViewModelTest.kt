package com.garsario.ui.operation

import android.app.AppOpsManager
import android.net.Uri
import android.os.Environment
import androidx.documentfile.provider.DocumentFile
import com.garsario.AppHarness
import com.garsario.AppHarness.graph
import com.garsario.GarsaRioApp
import com.garsario.core.model.JobParams
import com.garsario.core.model.Operation
import com.garsario.data.db.JobEntity
import com.garsario.data.db.JobItemEntity
import com.garsario.data.db.JobStatus
import com.garsario.stubs.DocumentsStandIn
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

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
        // The database and settings outlive the test; other tests count the jobs and presets in them.
        app.jobs.observeJobs().first().forEach { app.jobs.deleteJob(it.id) }
        graph.settings.presets.first().keys.forEach { graph.settings.deletePreset(it) }
    }

    /** MP3 conversion leaves MP3s and other files aside (in extra folders too), writes beside the folder, and a second run skips it. */
    @Test
    fun convertJobWritesBesideTheFolderAndSkipsAnExistingOutput() {
        val vm = picked(Operation.AUDIO_CONVERT_MP3, folder("conv", "a.wav", "b.mp3", "notes.txt"))
        assertEquals(listOf("a.wav"), vm.ui.value.files.map { it.name })
        assertEquals(2, vm.ui.value.otherCount)
        assertEquals(1, vm.ui.value.infos.size)
        // An extra folder gets its own job on the same filter: its MP3 stays out too.
        vm.addExtraFolder(DocumentsStandIn.treeUri(folder("more", "x.wav", "y.mp3")), true)
        AppHarness.idle(5000) { vm.extraFolders.value.isNotEmpty() }
        val job = start(vm, Operation.AUDIO_CONVERT_MP3)
        assertEquals(JobStatus.DONE to 1, job.status to job.completed)
        val extra = runBlocking { app.jobs.observeJobs().first() }.single { it.id != job.id }
        assertEquals(listOf("x.wav"), runBlocking { graph.dao.getItems(extra.id) }.map { it.displayName })
        assertEquals(JobStatus.DONE, finished(extra.id).status)
        val out = File(root, "conv MP3").listFiles()!!.single()
        assertTrue(tree(), out.length() > 0)
        val again = runBlocking { vm.confirmStart(Operation.AUDIO_CONVERT_MP3) }!!
        assertEquals(JobStatus.DONE, finished(again).status)
        assertTrue(logs(again), "⏭" in logs(again))
    }

    /** Duplicate-job guard: a job with pending items on the same folder and operation warns; confirming starts anyway. */
    @Test
    fun anActiveJobOnTheFolderAsksBeforeASecondStart() = runBlocking {
        val dir = folder("dup", "a.wav")
        val vm = picked(Operation.AUDIO_SPEED, dir)
        assertEquals(OperationViewModel.StartOutcome.None, OperationViewModel(app).start(Operation.AUDIO_SPEED))
        val busy = graph.dao.insertJob(JobEntity(type = "AUDIO_SPEED", title = "busy", paramsJson = "{}",
            outputFolderUri = DocumentsStandIn.treeUri(dir).toString(), total = 1, createdAt = 1L))
        graph.dao.insertItems(listOf(JobItemEntity(jobId = busy, orderIndex = 0, inputUri = "x", displayName = "a.wav")))
        assertEquals(OperationViewModel.StartOutcome.Duplicate, vm.start(Operation.AUDIO_SPEED))
        assertEquals(OperationViewModel.StartOutcome.Duplicate, picked(Operation.AUDIO_COMPRESS, dir).start(Operation.AUDIO_SPEED))
        assertEquals(JobStatus.DONE, finished(vm.confirmStart(Operation.AUDIO_SPEED)!!).status)
        assertTrue(tree(), File(root, "dup سرعة/a_1.25").length() > 0)
    }

    /** CSV export lists the folder's files, for audio and for video. */
    @Test
    fun csvJobsListTheFiles() {
        start(picked(Operation.AUDIO_CSV, folder("ac", "one.wav", "two.wav")), Operation.AUDIO_CSV)
        val audio = File(root, "ac CSV").listFiles()!!.single().readText()
        assertTrue(audio, "one.wav" in audio && "two.wav" in audio)
        start(picked(Operation.VIDEO_CSV, folder("vc", "clip.mp4")), Operation.VIDEO_CSV)
        assertTrue(tree(), "clip.mp4" in File(root, "vc CSV").listFiles()!!.single().readText())
    }

    /** Merge joins the selected files only: a file toggled off stays out. */
    @Test
    fun mergeJobJoinsTheSelectedFiles() {
        val vm = picked(Operation.AUDIO_MERGE, folder("m", "a.wav", "b.wav", "c.wav"))
        vm.toggleFile(vm.ui.value.files.single { it.name == "c.wav" }.uri)
        assertEquals(JobStatus.DONE, start(vm, Operation.AUDIO_MERGE).status)
        val out = File(root, "m مدمج").listFiles()!!.single()
        assertEquals(4000.0, graph.engine.durationMs(out.absolutePath).toDouble(), 150.0)
    }

    /** Rename: numbered names get the local numbering at once; a name without a number goes to the manual JSON review. */
    @Test
    fun renameNumbersLocallyAndTakesTheApprovedManualNames() = runBlocking {
        val dir = folder("r", "الحلقة 1.wav", "الحلقة 2.wav")
        val vm = picked(Operation.AUDIO_RENAME, dir)
        vm.updateParams { it.copy(renamePrefix = "") }
        val local = vm.startRename() as OperationViewModel.StartOutcome.Created
        assertEquals(JobStatus.DONE, finished(local.jobId).status)
        assertEquals(listOf("01.wav", "02.wav"), dir.list()!!.sorted())

        val manual = picked(Operation.AUDIO_RENAME, folder("r2", "intro.wav", "outro.wav", "الحلقة 4.wav"))
        assertEquals(OperationViewModel.StartOutcome.None, manual.startRename())
        val ask = manual.renameReview.value as RenameReview.NeedManualInput
        assertEquals(listOf("intro.wav", "outro.wav"), ask.missedNames.sorted())
        manual.parseManualJson("not json", ask.missedNames)
        assertTrue((manual.renameReview.value as RenameReview.NeedManualInput).error != null)
        manual.parseManualJson("""{"renames": [{"file": "intro.wav", "number": 3}, {"file": "outro.wav", "number": "9"}]}""", ask.missedNames)
        manual.toggleProposal("outro.wav", false)
        val id = manual.confirmRenameReview()!!
        assertEquals(mapOf("intro.wav" to "03 - intro.wav"), JobParams.fromJson(graph.dao.getJob(id)!!.paramsJson).forcedRenameMap)
        assertEquals(JobStatus.DONE, finished(id).status)
        val names = File(root, "r2").list()!!.toSet()
        assertTrue(names.toString(), "03 - intro.wav" in names && "outro.wav" in names && "الحلقة 4.wav" !in names)
    }

    /** Series: the preview groups the root files (not those in sub-folders); confirming moves each group into its folder. */
    @Test
    fun seriesJobMovesEachGroupIntoItsFolder() = runBlocking {
        val dir = folder("s", "قصة علي 1.mp3", "قصة علي 2.mp3", "رحلة البحر 1.mp3", "رحلة البحر 2.mp3", "old/قصة علي 3.mp3")
        val vm = picked(Operation.AUDIO_SERIES, dir)
        assertEquals(OperationViewModel.StartOutcome.None, vm.startSeries())
        val preview = vm.seriesReview.value as SeriesReview.ShowPreview
        assertEquals(listOf(2, 2), preview.groups.map { it.files.size })
        assertTrue(preview.groups.flatMap { it.files }.none { it.relativePath.isNotBlank() })
        assertEquals(JobStatus.DONE, finished(vm.confirmSeriesReview()!!).status)
        assertEquals(SeriesReview.Hidden, vm.seriesReview.value)
        preview.groups.forEach { g -> assertEquals(tree(), 2, File(dir, g.name).list()!!.size) }
    }

    /** JOC sort writes its four report files into the card's folder. */
    @Test
    fun jocSortWritesItsReports() {
        val dir = folder("joc", "02 b.mp3", "01 a.mp3")
        assertEquals(JobStatus.DONE, start(picked(Operation.AUDIO_JOC_SORT, dir), Operation.AUDIO_JOC_SORT).status)
        val names = dir.list()!!.toSet()
        assertTrue(names.toString(), names.containsAll(listOf("joc_tree.txt", "joc_order.csv", "joc_report.txt", "joc_playback.txt")))
    }

    /** Without all-files access JOC sort runs over the documents provider; its undo record names each renamed document where it now is. */
    @Test
    fun jocSortOverDocumentsRecordsWhereEachRenamedDocumentIs() {
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ERRORED)
        val dir = folder("jocdocs", "02 b.mp3", "sub/03 c.mp3")
        val job = start(picked(Operation.AUDIO_JOC_SORT, dir), Operation.AUDIO_JOC_SORT)
        assertEquals(JobStatus.DONE, job.status)
        // Two files and the renamed folder; the folder's file is recorded under its URI in the new folder name.
        val undo = JSONObject(File(app.filesDir, "joc_snapshots/job_${job.id}.json").readText()).keys().asSequence().toList()
        assertTrue(undo.toString(), undo.size == 3 && undo.all { DocumentFile.fromSingleUri(app, Uri.parse(it))!!.exists() })
    }

    /** Batch: only sub-folders whose names carry a speed and a bitrate are taken, each file at its folder's speed. */
    @Test
    fun batchTakesTheSpeedOfEachSubFolder() = runBlocking {
        val dir = folder("b", "2x 32k/a.wav", "misc/c.wav")
        val vm = picked(Operation.AUDIO_BATCH_SPBT, dir)
        // An extra folder gets its own batch job.
        vm.addExtraFolder(DocumentsStandIn.treeUri(folder("b2", "2x 32k/d.wav")), true)
        AppHarness.idle(5000) { vm.extraFolders.value.isNotEmpty() }
        val id = (vm.startBatch() as OperationViewModel.StartOutcome.Created).jobId
        assertEquals(listOf("a.wav"), graph.dao.getItems(id).map { it.displayName })
        assertEquals(JobStatus.DONE, finished(id).status)
        val extra = app.jobs.observeJobs().first().single { it.id != id }
        assertEquals(listOf("d.wav"), graph.dao.getItems(extra.id).map { it.displayName })
        assertEquals(JobStatus.DONE, finished(extra.id).status)
        val out = File(root, "b دُفعة").listFiles()!!.single()
        assertEquals(1000.0, graph.engine.durationMs(out.absolutePath).toDouble(), 100.0)
    }

    /** Video jobs run through the worker; VideoCommands' blanked flags leave ffmpeg without an output format, and the log says so. */
    @Test
    fun videoJobRunsToTheResultOfItsBlankedArguments() {
        val job = start(picked(Operation.VIDEO_EXTRACT_AUDIO, folder("v", "clip.mp4")), Operation.VIDEO_EXTRACT_AUDIO)
        assertEquals(JobStatus.DONE, job.status)
        assertEquals(listOf(JobStatus.FAILED), runBlocking { graph.dao.getItems(job.id) }.map { it.status })
        assertTrue(logs(job.id), "Unable to find a suitable output format" in logs(job.id))
    }
}
