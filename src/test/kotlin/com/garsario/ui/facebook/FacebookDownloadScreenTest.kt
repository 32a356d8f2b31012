/*
 * Checks that a link shared into the app with a send intent opens the link download screen, and
 * that its download button hands the link to the tagged download work. The link points at the
 * harness's stand server. The test waits for the route and for the pending link to be taken, then
 * waits for the work to finish and compares the written file, the name the work reports and the
 * file's bytes with what the stand serves.
 */
package com.garsario.ui.facebook

import android.content.Intent
import android.os.Environment
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.garsario.AppHarness
import com.garsario.AppHarness.graph
import com.garsario.data.repo.YoutubeRepository
import com.garsario.ui.navigation.Routes
import com.garsario.ui.tapOn
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FacebookDownloadScreenTest {
    @Test
    fun aSharedFacebookLinkOpensItsScreenAndDownloadsTheFile() {
        val stand = AppHarness.youtube
        val link = "${stand.url}/fb.watch/sineLesson2"
        val shared = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look $link")
        val activity = AppHarness.launch(shared).get()
        // Waiting for the pending link to empty as well as for the route means the screen has
        // already taken the link before the button is tapped.
        AppHarness.idle(5000) { graph.currentRoute.value == Routes.FACEBOOK_DOWNLOAD && graph.pendingFacebookUrl.value.isEmpty() }
        assertEquals(Routes.FACEBOOK_DOWNLOAD, graph.currentRoute.value)

        // The link fills the field (the button stays disabled while it is blank) and goes to the worker as is.
        tapOn(activity, "تنزيل فيديو")
        fun works() = WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosByTag(YoutubeRepository.DOWNLOAD_TAG).get()
        // singleOrNull keeps the wait going while no tagged work exists or more than one does, so
        // exactly one download must have been enqueued.
        AppHarness.idle(60_000) { works().singleOrNull()?.state?.isFinished == true }
        assertEquals(WorkInfo.State.SUCCEEDED, works().single().state)
        val root = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "GarsaRio")
        // single() fails if the app's downloads folder holds any other .mp4 file.
        val written = root.listFiles { f -> f.name.endsWith(".mp4") }!!.single()
        assertEquals(written.name, works().single().outputData.getString("output_filename"))
        // Both sides are turned into lists because assertEquals on two arrays compares their
        // identities, not their contents.
        assertEquals(stand.file(stand.videos[1], "18").readBytes().toList(), written.readBytes().toList())
    }
}
