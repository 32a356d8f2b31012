/*
 * Seeds six jobs, one for each status, and three download entries, then reads HomeViewModel's
 * active-jobs and recent-activity flows. Before each test the Main dispatcher is replaced with an
 * unconfined test dispatcher, so the view model's Main coroutines run without a looper; it is
 * restored afterwards. Worked order by time: CANCELLED 50, a 40, FAILED 30, b 20, DONE 10. Keeping
 * the four newest gives CANCELLED, a, FAILED, b. The entry whose date does not parse is not among
 * those four.
 */
package com.garsario.ui.home

import com.garsario.GarsaRioApp
import com.garsario.core.model.HistoryEntry
import com.garsario.data.db.JobEntity
import com.garsario.data.db.JobStatus
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class HomeViewModelTest {

    @Before fun mainDispatcher() = Dispatchers.setMain(UnconfinedTestDispatcher())
    @After fun resetDispatcher() = Dispatchers.resetMain()

    private fun download(title: String, at: String) = HistoryEntry(
        videoId = title, title = title, ytUrl = "https://youtu.be/$title", filename = "$title.mp3",
        localPath = "/music/$title.mp3", qualityCode = "a", isAudio = true, downloadedAt = at,
    )

    /**
     * Active jobs are the pending, running and paused ones; recent activity interleaves finished
     * jobs and downloads newest first and keeps four.
     */
    @Test
    fun activeJobsAndRecentActivity() = runBlocking {
        val app = RuntimeEnvironment.getApplication() as GarsaRioApp
        // Each job's title is its status string, so the recent list can be compared by title
        // alone.
        for ((status, at) in listOf(JobStatus.PENDING to 1L, JobStatus.RUNNING to 2L, JobStatus.PAUSED to 3L,
                JobStatus.DONE to 10L, JobStatus.FAILED to 30L, JobStatus.CANCELLED to 50L)) {
            app.graph.dao.insertJob(JobEntity(type = "AUDIO_SPEED", title = status, paramsJson = "{}",
                outputFolderUri = "", status = status, createdAt = at))
        }
        // The download times are epoch milliseconds written as ISO instants and placed between the
        // job timestamps, so the sort has to interleave jobs and downloads.
        app.graph.downloadHistory.append(download("a", Instant.ofEpochMilli(40).toString()))
        app.graph.downloadHistory.append(download("b", Instant.ofEpochMilli(20).toString()))
        app.graph.downloadHistory.append(download("c", "not a date"))
        val vm = HomeViewModel(app)

        // first { } suspends until the flow emits a list of the expected size; the timeout limits
        // that wait to ten seconds.
        withTimeout(10_000) {
            assertEquals(setOf(JobStatus.PENDING, JobStatus.RUNNING, JobStatus.PAUSED),
                vm.activeJobs.first { it.size == 3 }.map { it.status }.toSet())
            val recent = vm.recentActivity.first { it.size == 4 }.map {
                when (it) { is RecentActivityItem.Job -> it.job.title; is RecentActivityItem.Download -> it.entry.title }
            }
            assertEquals(listOf(JobStatus.CANCELLED, "a", JobStatus.FAILED, "b"), recent)
        }
    }
}
