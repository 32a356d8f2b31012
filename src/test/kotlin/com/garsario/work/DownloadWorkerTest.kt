/*
 * Runs real downloads end to end. Each test queues work through youtubeRepo, or writes a pending
 * DownloadRecord straight into settings, then polls the download records and WorkManager's
 * WorkInfo until the work settles. It then checks the files under Downloads/GarsaRio against the
 * files AppHarness.youtube serves. Every record these tests make is keyed by its work's id as a
 * string, which is how record() and state() pair a record with its WorkInfo. A record that
 * disappears from settings counts as a finished download; paused and failed records stay, with
 * their status.
 */
package com.garsario.work

import android.Manifest
import android.app.NotificationManager
import android.os.Environment
import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.garsario.AppHarness
import com.garsario.core.model.DownloadRecord
import com.garsario.core.model.YoutubeQuality
import java.io.File
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Downloads through the repository and DownloadWorker as the app joins them, against the stand-in services. */
@RunWith(RobolectricTestRunner::class)
class DownloadWorkerTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val graph get() = AppHarness.graph
    private val repo get() = graph.youtubeRepo
    private val stand get() = AppHarness.youtube
    /**
     * Downloads land under this folder: a folder name given at enqueue becomes a subfolder, and
     * null puts the file at its top.
     */
    private val root get() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "GarsaRio")

    /**
     * The notification-pressing test reads notifications from the shadow NotificationManager, so
     * the permission is granted before every test.
     */
    @Before
    fun allowNotifications() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    /**
     * Polls every 100 ms for up to 60 s and returns the first non-null value. Callers turn a
     * condition into a value with takeIf { it }, so false keeps waiting. On timeout it throws with
     * the current records, to show where the download stopped.
     */
    private fun <T : Any> waitFor(what: suspend () -> T?): T = runBlocking {
        withTimeoutOrNull(60_000) {
            while (true) {
                // Idling the main looper lets main-thread work posted by the worker or repository
                // run between checks.
                shadowOf(Looper.getMainLooper()).idle()
                what()?.let { return@withTimeoutOrNull it }
                delay(100)
            }
            // The loop only exits through the labelled return; this null just gives the block its
            // nullable type.
            @Suppress("UNREACHABLE_CODE") null
        } ?: throw AssertionError("timed out; records: ${records()}")
    }

    private fun records() = runBlocking { graph.settings.downloadRecords.first() }
    /**
     * Null once the record has been removed, which the tests read as success.
     */
    private fun record(id: UUID) = records().firstOrNull { it.uuid == id.toString() }
    private fun state(id: UUID) = WorkManager.getInstance(app).getWorkInfoById(id).get()?.state

    /** Enqueues as the search screen does (a quality, then the queue record under the work's id). */
    private fun enqueue(q: YoutubeQuality, title: String, isAudio: Boolean, folder: String?, limitKbps: Int = 0): UUID = runBlocking {
        val notif = Notifications.freshDownloadNotifId(6000)
        // enqueueDownload returns the work's UUID, and the record is saved under that same id, so
        // state(id) finds its WorkInfo.
        repo.enqueueDownload(q, title, folder, isAudio, 0, 1.0f, "DISABLED", notificationId = notif, maxDownloadSpeedKbps = limitKbps)
            .also {
                graph.settings.saveDownloadRecord(DownloadRecord(it.toString(), title, q.youtubeUrl, q.qualityCode, isAudio, 0, 1f,
                    "DISABLED", folder.orEmpty(), notif, "active"))
            }
    }

    private fun serverQuality(id: String, isAudio: Boolean, code: String) = runBlocking {
        // The !! fails the test at once if the server gives no quality for the id.
        repo.analyzeForDownload(graph.settings.youtubeApiUrl.first(), id, isAudio, code)!!
    }

    @Test
    fun downloadsAnAudioAndAVideoIntoTheirFolders() {
        // Audio queued as a playlist batch queues it (a pending record): the watcher starts it from the server's /fetch link.
        val audio = UUID.randomUUID()
        runBlocking {
            // Only a pending record is written here, with no enqueue call, so something else has
            // to pick it up and start the work.
            graph.settings.saveDownloadRecords(listOf(DownloadRecord(audio.toString(), "Sine Lesson One",
                "https://www.youtube.com/watch?v=sineLesson1", "audio", true, 0, 1f, "DISABLED", "Sine Lessons", 0, "pending")))
        }
        // Video with only its YouTube link: yt-dlp finds the 720p picture and the sound, joined by FFmpeg.
        val video = enqueue(YoutubeQuality("720p", youtubeUrl = "https://www.youtube.com/watch?v=squareTalk1", qualityCode = "720"),
            "Square Talk", false, null)
        // Both downloads must be done, meaning both records are gone, before states and files are
        // read.
        waitFor { (record(audio) == null && record(video) == null).takeIf { it } }
        assertEquals(WorkInfo.State.SUCCEEDED to WorkInfo.State.SUCCEEDED, state(audio) to state(video))
        // The audio is compared byte for byte with the served file, so the m4a is written without
        // any conversion.
        assertEquals(stand.file(stand.videos[0], "140").readBytes().toList(), File(root, "Sine Lessons/Sine Lesson One.m4a").readBytes().toList())
        assertEquals(setOf("sineLesson1"), runBlocking { graph.settings.completedItemsFor("Sine Lessons") })
        val mp4 = File(root, "Square Talk.mp4").absolutePath
        assertEquals(1280L to 720L, graph.engine.videoMeta(mp4).let { it.width to it.height })
        // 3000 ms with a 200 ms tolerance.
        assertEquals(3000.0, graph.engine.durationMs(mp4).toDouble(), 200.0)
    }

    @Test
    fun pausesFromTheNotificationResumesAndCancels() {
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun press(id: UUID, label: String) {
            // Waits for both the record's notifId and its posted notification, since the
            // notification appears only after the work starts.
            val notifId = waitFor { record(id)?.notifId?.takeIf { nm.getNotification(it) != null } }
            nm.getNotification(notifId).actions.first { it.title == label }.actionIntent.send()
        }
        // 8 KB/s keeps the download running while its notification's buttons are pressed.
        val q = serverQuality("sineLesson2", false, "360")
        val paused = enqueue(q, "Sine Lesson Two", false, "Paused", limitKbps = 8)
        press(paused, "Pause")
        // A pause keeps the record with status "paused" but cancels the work, so both conditions
        // are waited for together.
        val rec = waitFor { record(paused)?.takeIf { it.status == "paused" && state(paused) == WorkInfo.State.CANCELLED } }
        assertFalse(File(root, "Paused/Sine Lesson Two.mp4").exists())

        // resumeDownload returns the id of the new work, and that id is what record() is polled
        // with next.
        val resumed = runBlocking { repo.resumeDownload(rec) }
        waitFor { (record(resumed) == null).takeIf { it } }
        // A resumed download ends the same length as the served file.
        assertEquals(stand.file(stand.videos[1], "18").length(), File(root, "Paused/Sine Lesson Two.mp4").length())

        val cancelled = enqueue(q, "Cancelled Lesson", false, "Cancelled", limitKbps = 8)
        press(cancelled, "Cancel")
        // The record goes, the work stops and its part file is deleted.
        waitFor { (record(cancelled) == null && state(cancelled) == WorkInfo.State.CANCELLED &&
            File(root, "Cancelled").list().isNullOrEmpty()).takeIf { it } }
    }

    @Test
    fun aRefusedDownloadFailsWithTheServersMessageAndARetryCompletes() {
        val refused = enqueue(serverQuality("blockedClip", false, "360"), "Blocked Clip", false, null)
        // A refused download keeps its record, marked "failed", with the server's message.
        val failed = waitFor { record(refused)?.takeIf { it.status == "failed" } }
        assertEquals("This video is not available for download", failed.errorMsg)

        // A record that failed for a passing reason is retried under a new id and completes.
        val earlier = failed.copy(uuid = UUID.randomUUID().toString(), title = "Sine Lesson Three",
            ytUrl = "https://www.youtube.com/watch?v=sineLesson3", errorMsg = "timeout")
        runBlocking {
            // The record is saved before the retry, and completion is then read as no record with
            // this title.
            graph.settings.saveDownloadRecord(earlier)
            repo.retryDownload(earlier, graph.settings.youtubeApiUrl.first(), 0)
        }
        waitFor { records().none { it.title == "Sine Lesson Three" }.takeIf { it } }
        assertEquals(stand.file(stand.videos[2], "18").length(), File(root, "Sine Lesson Three.mp4").length())
    }
}
