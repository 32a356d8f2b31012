/*
 * Checks that YoutubeRepository's lifecycle watcher settles saved download records once their
 * WorkManager work ends. Two EndingWork requests carry the repository's download tag. Records
 * keyed by their work ids are saved before the watcher starts. Enqueueing on the synchronous
 * executor then finishes both. The watcher runs in its own scope, which is cancelled at the end so
 * it does not outlive the test.
 */
package com.garsario.data.repo

import android.app.Application
import android.content.Context
import androidx.work.Configuration
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
import com.garsario.core.model.DownloadRecord
import com.garsario.core.remote.YoutubeApiClient
import com.garsario.data.prefs.SettingsStore
import com.garsario.stubs.AndroidKeyStoreStandIn
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class YoutubeRepositoryTest {
    /** A download work that ends at once: failed with a message when asked to, else succeeded. */
    class EndingWork(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
        /**
         * The message goes under error_msg, the key from which the watcher copies it into the
         * record.
         */
        override fun doWork(): Result =
            if (inputData.getBoolean("fail", false)) Result.failure(workDataOf("error_msg" to "boom")) else Result.success()
    }

    /**
     * The uuid ties a record to its work request; the other fields are fixed values.
     */
    private fun record(id: UUID) = DownloadRecord(
        uuid = id.toString(), title = "t", ytUrl = "https://www.youtube.com/watch?v=abcdefghijk", qualityCode = "360",
        isAudio = false, bitrateKbps = 0, speedFactor = 1f, silenceMode = "", subFolder = "", notifId = 6500,
    )

    @Test
    fun watcherSettlesTheRecordsOfFinishedDownloads() = runBlocking {
        val ctx = RuntimeEnvironment.getApplication()
        // SynchronousExecutor runs each work on the calling thread as soon as it is scheduled.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        AndroidKeyStoreStandIn.install()
        val settings = SettingsStore(ctx)
        val repo = YoutubeRepository(ctx, YoutubeApiClient(), settings)
        val failing = OneTimeWorkRequestBuilder<EndingWork>().addTag(YoutubeRepository.DOWNLOAD_TAG)
            .setInputData(workDataOf("fail" to true)).build()
        val succeeding = OneTimeWorkRequestBuilder<EndingWork>().addTag(YoutubeRepository.DOWNLOAD_TAG).build()
        // The records exist before the watcher starts, so both are present when the works finish.
        settings.saveDownloadRecords(listOf(record(failing.id), record(succeeding.id)))
        val scope = CoroutineScope(Dispatchers.Default)
        repo.startDownloadLifecycleWatcher(scope)
        // result.get() blocks until the enqueue has been applied.
        WorkManager.getInstance(ctx).enqueue(listOf(failing, succeeding)).result.get()
        // The succeeded download's record goes; the failed one stays, marked with the work's message.
        val left = withTimeout(10_000) { settings.downloadRecords.first { it.size == 1 && it[0].status == "failed" } }
        assertEquals(failing.id.toString() to "boom", left[0].uuid to left[0].errorMsg)
        scope.cancel()
    }
}
