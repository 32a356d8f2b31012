/*
 * Exercises the Jobs tab against real jobs. Each test makes ffmpeg tones in a folder on shared
 * storage, creates and enqueues a job over them the way the app does, then opens the activity on
 * the Jobs tab and taps through Compose semantics nodes. Job and item statuses are read from the
 * DAO. Each wait polls through AppHarness.idle for up to 30 seconds and then fails with an
 * assertion that names what it waited for. The @After step deletes all jobs, presets and download
 * records and lets frames drain, because the database and settings outlive each test.
 */
package com.garsario.ui.jobs

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.work.Constraints
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.garsario.AppHarness
import com.garsario.GarsaRioApp
import com.garsario.R
import com.garsario.core.model.DownloadRecord
import com.garsario.core.model.JobParams
import com.garsario.core.model.Operation
import com.garsario.data.db.JobStatus
import com.garsario.data.repo.YoutubeRepository
import com.garsario.stubs.DocumentsStandIn
import com.garsario.ui.navigation.Routes
import java.io.File
import java.util.UUID
import java.util.concurrent.CountDownLatch
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

/** The Jobs tab and its actions, on jobs the app makes over tones on the shared storage. */
@RunWith(RobolectricTestRunner::class)
class AllJobsScreenTest {
    /**
     * The getter reads the application on every use, so each test gets its own application
     * instance.
     */
    private val app get() = RuntimeEnvironment.getApplication() as GarsaRioApp

    /** A folder on the shared storage with a [seconds]-long tone per name, and a job of [op] over it as the app makes it. */
    private fun job(op: Operation, folder: String, vararg names: String, seconds: Int = 1): Long = runBlocking {
        // The storage permission is granted before any tone is written to the folder or any media
        // is listed from it.
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        val dir = File(Environment.getExternalStorageDirectory(), "Music/$folder").apply { mkdirs() }
        names.forEach { tone(File(dir, it), seconds) }
        val tree = DocumentsStandIn.treeUri(dir)
        // Items come from what the SAF layer lists in the tree with audio = true, so only files
        // that listing treats as audio become job items. The speed factor of 1.25 is the only
        // parameter given.
        app.jobs.createAndEnqueue(op, JobParams(speedFactor = 1.25f), tree, app.graph.saf.listMedia(tree, audio = true))
    }

    private fun tone(f: File, seconds: Int) {
        // A 440 Hz sine of the given length. ffmpeg picks the output format from the file's
        // extension, so the .mp3 and .wav names get real files of those types.
        val p = ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=440:duration=$seconds", f.absolutePath)
            .inheritIO().start()
        assertEquals(0, p.waitFor())
    }

    /**
     * Returns null once the job has been deleted.
     */
    private fun status(id: Long) = runBlocking { app.graph.dao.getJob(id)?.status }

    private fun waitFor(what: String, cond: () -> Boolean) {
        // idle returns either when the condition holds or when time runs out; the assertion that
        // follows turns a timeout into a failure carrying the label.
        AppHarness.idle(30_000, cond)
        assertTrue(what, cond())
    }

    /**
     * The app started on the Jobs tab. Work that an earlier test left queued for Compose's shared main-thread
     * dispatcher dies with that test's looper, and the dispatcher would wait for it for good; that wait is cleared first.
     */
    private fun jobsTab(): Activity {
        // Takes the Compose main-thread dispatcher out of the Main coroutine context and clears
        // its two private scheduling flags by reflection. The dispatcher then schedules work again
        // instead of assuming a dispatch is already pending.
        val frames = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        ReflectionHelpers.setField(frames, "scheduledTrampolineDispatch", false)
        ReflectionHelpers.setField(frames, "scheduledFrameDispatch", false)
        // Launches with no intent and taps the Jobs navigation item by its label.
        return AppHarness.launch().get().also { tap(it, it.getString(R.string.nav_jobs)) }
    }

    @Test
    fun aJobIsListedWithItsStatusAndOpensItsLog() {
        val id = job(Operation.AUDIO_SPEED, "listed", "tone.wav")
        waitFor("job done") { status(id) == JobStatus.DONE }
        val activity = jobsTab()
        val title = activity.getString(R.string.op_speed)
        // The expected row for a finished one-item job: the done status label followed by the item
        // counts.
        val row = "${activity.getString(R.string.status_done)} · 1 / 1"
        waitFor("row shown") { title in AppHarness.texts(activity) && row in AppHarness.texts(activity) }
        // The active filter hides the finished job; all shows it again.
        tap(activity, activity.getString(R.string.active_jobs))
        waitFor("filtered out") { activity.getString(R.string.no_jobs) in AppHarness.texts(activity) }
        tap(activity, activity.getString(R.string.all_jobs))
        // Tapping the job's title opens its log route, which lists the item's file name.
        tap(activity, title)
        waitFor("log shown") { activity.getString(R.string.log_section) in AppHarness.texts(activity) }
        assertEquals(Routes.LOG, AppHarness.graph.currentRoute.value)
        assertTrue("tone.wav" in AppHarness.texts(activity))
    }

    private fun items(id: Long) = runBlocking { app.graph.dao.getItems(id) }
    /**
     * The newest job is the one with the highest id.
     */
    private fun newestJob() = runBlocking { app.graph.dao.observeJobs().first().maxBy { it.id } }

    /**
     * The database and settings outlive the test: the app resumes unfinished jobs at its start, other tests count
     * presets and download records. The screens redraw
     * before the test ends: a frame left pending stalls the next test's screens.
     */
    @After
    fun deleteJobs() {
        runBlocking {
            app.graph.dao.observeJobs().first().forEach { app.jobs.deleteJob(it.id) }
            app.graph.settings.presets.first().keys.forEach { app.graph.settings.deletePreset(it) }
            app.graph.settings.downloadRecords.first().forEach { app.graph.settings.removeDownloadRecord(it.uuid) }
        }
        // The condition never holds, so this simply runs pending frames and work for two seconds.
        AppHarness.idle(2000) { false }
    }

    @Test
    fun aRunningJobIsPausedResumedAndCancelled() {
        // Three ten-minute tones keep the job running long enough to pause it, resume it and
        // cancel it.
        val id = job(Operation.AUDIO_SPEED, "running", "a.mp3", "b.mp3", "c.mp3", seconds = 600)
        val activity = jobsTab()
        waitFor("running") { status(id) == JobStatus.RUNNING }
        tap(activity, activity.getString(R.string.pause_job))
        val shows = { label: Int -> activity.getString(label) in AppHarness.texts(activity) }
        // Paused also requires that no item is still running and that the button now offers
        // resume.
        waitFor("paused") { status(id) == JobStatus.PAUSED && items(id).none { it.status == JobStatus.RUNNING } && shows(R.string.resume_job) }
        tap(activity, activity.getString(R.string.resume_job))
        waitFor("running again") { status(id) == JobStatus.RUNNING && shows(R.string.cancel_job) }
        tap(activity, activity.getString(R.string.cancel_job))
        // Cancelling must leave no item pending.
        waitFor("cancelled") { status(id) == JobStatus.CANCELLED && items(id).none { it.status == JobStatus.PENDING } }
        // After settling, the status is read again, so a worker finishing late cannot have
        // overwritten CANCELLED.
        AppHarness.settle()
        assertEquals(JobStatus.CANCELLED, status(id))
    }

    @Test
    fun aFailedItemIsRetriedInANewJob() {
        val id = job(Operation.AUDIO_SPEED, "retry", "good.mp3", "bad.mp3")
        val bad = File(Environment.getExternalStorageDirectory(), "Music/retry/bad.mp3")
        // The file is overwritten after the job was created, so its item fails while good.mp3
        // succeeds. The job as a whole still ends DONE.
        bad.writeText("not audio")
        waitFor("done with a failure") { status(id) == JobStatus.DONE }
        assertEquals(mapOf("bad.mp3" to JobStatus.FAILED, "good.mp3" to JobStatus.DONE), items(id).associate { it.displayName to it.status })
        // The file is turned back into a real tone before the retry, so the new job can finish
        // DONE with bad.mp3 as its only item.
        tone(bad, 1)
        val activity = jobsTab()
        tap(activity, activity.getString(R.string.retry_failed_items))
        waitFor("retry job done") { newestJob().id != id && newestJob().status == JobStatus.DONE }
        assertEquals(listOf("bad.mp3"), items(newestJob().id).map { it.displayName })
    }

    @Test
    fun aCancelledJobRunsAgainAndIsDeleted() {
        val id = job(Operation.AUDIO_SPEED, "rerun", "a.mp3", "b.mp3")
        // The job is cancelled through the jobs API before the screen opens, so the rerun control
        // is offered for it.
        runBlocking { app.jobs.cancelJob(id) }
        val activity = jobsTab()
        tap(activity, activity.getString(R.string.rerun_job))
        waitFor("rerun done") { newestJob().id != id && newestJob().status == JobStatus.DONE }
        // The rerun carries both items and completes both of them.
        assertEquals(2 to 2, newestJob().let { it.total to it.completed })
        tap(activity, activity.getString(R.string.delete_job))
        // The second tap confirms in the dialog; tap searches a showing dialog before the activity
        // window.
        tap(activity, activity.getString(R.string.delete))
        // Of the cancelled job and its rerun, one deletion leaves a single job.
        waitFor("one deleted") { runBlocking { app.graph.dao.observeJobs().first().size == 1 } }
    }

    @Test
    fun aRenameIsUndoneFromItsLog() {
        // The rename operation turns "3 intro.mp3" into "03 - intro.mp3", as checked below; undo
        // must restore the first name.
        val id = job(Operation.AUDIO_RENAME, "rename", "3 intro.mp3")
        val dir = File(Environment.getExternalStorageDirectory(), "Music/rename")
        waitFor("renamed") { status(id) == JobStatus.DONE }
        assertEquals(listOf("03 - intro.mp3"), dir.list()!!.toList())
        val activity = jobsTab()
        tap(activity, activity.getString(R.string.op_rename))
        tap(activity, activity.getString(R.string.log_undo_rename))
        waitFor("name restored") { dir.list()!!.toList() == listOf("3 intro.mp3") }
    }

    /**
     * A background task started again under its notification id replaces the first: the first, ending once its
     * blocking step is through, leaves the new one listed and posts no completion.
     */
    @Test
    fun aReplacedBackgroundTaskLeavesItsSuccessorListed() {
        // Notification permission is granted so that a completion notice could be posted;
        // otherwise the check on posted notifications would prove nothing.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val through = CountDownLatch(1)
        // Both tasks share the id 6001. The first blocks on the latch on the IO dispatcher, so it
        // is still inside its blocking step when the second starts.
        val first = app.graph.runBackground("first", 6001) { withContext(Dispatchers.IO) { through.await() } }
        val second = app.graph.runBackground("second", 6001) { awaitCancellation() }
        // The latch is released only after the second task has been registered, so the first ends
        // after it has been replaced.
        through.countDown()
        waitFor("first ended") { first.isCompleted }
        assertEquals(listOf("second"), app.graph.backgroundTasks.value.map { it.label })
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        // No posted notification has a title ending in "first".
        assertTrue(posted.none { it.extras.getString(Notification.EXTRA_TITLE).orEmpty().endsWith("first") })
        second.cancel()
        waitFor("second ended") { app.graph.backgroundTasks.value.isEmpty() }
    }

    /** A download work that waits for charging, so it stays queued here. */
    class QueuedWork(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
        /**
         * The work succeeds at once if it ever runs; the charging constraint added in the test
         * keeps it queued.
         */
        override fun doWork() = Result.success()
    }

    /**
     * The record's uuid is the WorkManager request id, which is how a listed download is tied to
     * its work. All other fields are fixed.
     */
    private fun record(id: UUID, title: String, status: String) = DownloadRecord(uuid = id.toString(), title = title,
        ytUrl = "https://www.youtube.com/watch?v=abcdefghijk", qualityCode = "360", isAudio = false, bitrateKbps = 0,
        speedFactor = 1f, silenceMode = "", subFolder = "", notifId = 6500, status = status)

    /** A queued download is cancelled (its work and its record go); a paused one's record is dismissed. */
    @Test
    fun aQueuedDownloadIsCancelledAndAPausedOneDismissed() {
        val work = OneTimeWorkRequestBuilder<QueuedWork>().addTag(YoutubeRepository.DOWNLOAD_TAG)
            .setConstraints(Constraints.Builder().setRequiresCharging(true).build()).build()
        // The records are saved before the work is enqueued. The active record uses the real work
        // id; the paused record gets a random id that matches no work.
        runBlocking { app.graph.settings.saveDownloadRecords(listOf(record(work.id, "queued clip", "active"), record(UUID.randomUUID(), "paused clip", "paused"))) }
        WorkManager.getInstance(app).enqueue(work).result.get()
        val activity = jobsTab()
        waitFor("both shown") { AppHarness.texts(activity).containsAll(listOf("queued clip", "paused clip")) }
        // The first cancel control shown is the one on the queued record. Cancelling it must
        // cancel its WorkManager work as well as drop the row.
        tap(activity, activity.getString(R.string.cancel_job))
        waitFor("queued one gone") { "queued clip" !in AppHarness.texts(activity) }
        assertEquals(WorkInfo.State.CANCELLED, WorkManager.getInstance(app).getWorkInfoById(work.id).get()!!.state)
        // Delete on the paused record removes only its saved record.
        tap(activity, activity.getString(R.string.delete))
        waitFor("paused one gone") { runBlocking { app.graph.settings.downloadRecords.first().isEmpty() } }
    }

    /** Taps the first node showing [text] (text or content description) inside something clickable, the dialog first. */
    private fun tap(activity: Activity, text: String) {
        // The latest dialog is searched only while it is showing, so a dialog closed at an earlier
        // step is skipped.
        val roots = listOfNotNull(ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView, activity.window.decorView)
        // The Compose hosts are the views that implement ViewRootForTest. Each one's semantics
        // tree is searched from its unmerged root, and the first match wins.
        val node = roots.flatMap { views(it) }.filterIsInstance<ViewRootForTest>()
            .firstNotNullOfOrNull { find(it.semanticsOwner.unmergedRootSemanticsNode, text) } ?: error("nothing to tap shows $text: ${AppHarness.texts(activity)}")
        node.config[SemanticsActions.OnClick].action!!.invoke()
        AppHarness.settle()
    }

    /**
     * Lists the view and then all its descendants, depth first.
     */
    private fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun find(n: SemanticsNode, text: String): SemanticsNode? {
        val shows = n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } ||
            text in n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
        // A match climbs from the node itself through its parents to the nearest one with OnClick.
        // If there is none, the search goes on into the node's children.
        if (shows) generateSequence(n) { it.parent }.firstOrNull { SemanticsActions.OnClick in it.config }?.let { return it }
        return n.children.firstNotNullOfOrNull { find(it, text) }
    }
}
