package com.garsario.ui.log

import com.garsario.AppHarness
import com.garsario.AppHarness.graph
import com.garsario.GarsaRioApp
import com.garsario.MainActivity
import com.garsario.data.db.JobEntity
import com.garsario.data.db.JobStatus
import com.garsario.ui.navigation.Routes
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LogScreenTest {
    @Test
    fun aJobsLogScreenShowsItsTitleAndLogLines() {
        val id = runBlocking {
            graph.dao.insertJob(JobEntity(type = "AUDIO_CONVERT", title = "convert test job", paramsJson = "{}", outputFolderUri = "",
                status = JobStatus.DONE, total = 2, completed = 2, createdAt = 1L))
                .also { graph.dao.appendLog(it, "first line"); graph.dao.appendLog(it, "second line") }
        }
        val app = RuntimeEnvironment.getApplication()
        try {
            val controller = AppHarness.launch(shadowOf(MainActivity.openIntent(app, Routes.log(id), 6004)).savedIntent)
            val activity = controller.get()
            AppHarness.idle(5000) { "second line" in AppHarness.texts(activity) }
            val texts = AppHarness.texts(activity)
            assertTrue(texts.toString(), "convert test job" in texts && "first line" in texts && "second line" in texts)
            // Closed before the job goes: a screen left waiting for it keeps a frame queued, which stalls the next test's screens.
            controller.pause().stop().destroy()
            AppHarness.settle()
        } finally {
            // The database outlives the test; other tests count the jobs in it.
            runBlocking { (app as GarsaRioApp).jobs.deleteJob(id) }
            // The screen redraws on the deletion; that frame runs here, not in the next test.
            AppHarness.settle()
        }
    }
}
