/*
 * Robolectric tests that drive the Compose operation screen the way a finger would. They collect
 * semantics nodes from every ViewRootForTest under the window and tap by invoking the OnClick of
 * the nearest clickable ancestor of a text. The first test follows a home card to the operation
 * route, sees a toast when starting without a folder, and answers the tree picker with a folder
 * holding one ffmpeg tone. It then starts the job and waits on the log route until the job is DONE
 * with output beside the folder. The second test saves a preset before launch and checks that
 * loading it fills a field with its bitrate. After each test, every job and preset is deleted.
 */
package com.garsario.ui.operation

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.garsario.AppHarness
import com.garsario.AppHarness.graph
import com.garsario.GarsaRioApp
import com.garsario.R
import com.garsario.core.model.JobParams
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
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** From the app's start: a home card opens the operation screen, whose folder picker and start button run the job. */
@RunWith(RobolectricTestRunner::class)
class OperationScreenTest {
    private val app get() = RuntimeEnvironment.getApplication() as GarsaRioApp

    private fun nodes(activity: Activity): List<SemanticsNode> {
        // Depth-first over the view tree, the root included, so Compose hosts nested in other
        // views are found too.
        fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }
        // The unmerged tree keeps a text and its clickable parent as separate nodes, which tap()
        // relies on when it climbs to the parent.
        return views(activity.window.decorView).filterIsInstance<ViewRootForTest>().flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    /** Taps the clickable that holds the text starting with [text], as a finger on it would. */
    private fun tap(activity: Activity, text: String) {
        // Matches by prefix, so a label followed by more text still counts; first throws if no
        // node holds such a text.
        var node: SemanticsNode? = nodes(activity).first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.startsWith(text) } }
        // Climbs from the text to its closest ancestor that has a click action; a null here makes
        // the next line fail.
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
        AppHarness.settle()
    }

    /**
     * Runs after each test, whether it passed or failed.
     */
    @After
    fun dropJobs(): Unit = runBlocking {
        // The database and settings outlive the test; other tests count the jobs and presets in them.
        app.jobs.observeJobs().first().forEach { app.jobs.deleteJob(it.id) }
        graph.settings.presets.first().keys.forEach { graph.settings.deletePreset(it) }
        // The log screen redraws on the deletion; that frame runs here, not in the next test.
        AppHarness.settle()
    }

    @Test
    fun homeCardOpensTheOperationScreenWhichStartsAJobOnThePickedFolder() {
        val activity = AppHarness.launch().get()
        tap(activity, activity.getString(R.string.op_compress))
        // The route is compared as its pattern, with the placeholder, not the filled-in value.
        AppHarness.idle(5000) { graph.currentRoute.value == "operation/{op}" }
        assertEquals(AppHarness.texts(activity).toString(), "operation/{op}", graph.currentRoute.value)
        val texts = AppHarness.texts(activity)
        assertTrue(texts.toString(), listOf(R.string.pick_folder, R.string.bitrate_kbps, R.string.start).all { activity.getString(it) in texts })

        tap(activity, activity.getString(R.string.start))
        // Starting with no folder picked shows a toast instead of creating a job.
        AppHarness.idle(2000) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(activity.getString(R.string.op_pick_folder_first), ShadowToast.getTextOfLatestToast())

        val dir = File(Environment.getExternalStorageDirectory(), "Music/screen").apply { mkdirs() }
        // One second of sine written as a.wav, so the folder has one audio file to list.
        val p = ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=duration=1", File(dir, "a.wav").path).inheritIO().start()
        assertEquals(0, p.waitFor())
        tap(activity, activity.getString(R.string.pick_folder))
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(DocumentsStandIn.treeUri(dir)))
        // The file row's text starts with the name, so a prefix match is used.
        AppHarness.idle(10_000) { AppHarness.texts(activity).any { it.startsWith("a.wav") } }
        assertTrue(AppHarness.texts(activity).toString(), "screen" in AppHarness.texts(activity))

        tap(activity, activity.getString(R.string.start))
        AppHarness.idle(10_000) { graph.currentRoute.value == "log/{jobId}" }
        // single holds only because the After step empties the job table between tests.
        val job = runBlocking { app.jobs.observeJobs().first().single() }
        AppHarness.idle(30_000) { runBlocking { graph.dao.getJob(job.id)!!.status } == JobStatus.DONE }
        // The output goes to a folder beside the picked one, named from it with a suffix, holding
        // a.
        assertTrue(File(dir.parentFile, "screen مضغوط/a").length() > 0)
    }

    /** A preset loaded after the parameter fields were shown fills them with its values. */
    @Test
    @Config(qualifiers = "h1400dp")
    fun aLoadedPresetShowsInTheParameterFields() {
        // The preset is saved before launch.
        runBlocking { graph.settings.savePreset("low", JobParams(bitrateKbps = 64).toJson()) }
        val activity = AppHarness.launch().get()
        tap(activity, activity.getString(R.string.op_compress))
        AppHarness.idle(5000) { "low" in AppHarness.texts(activity) }
        tap(activity, "low")
        // Reads every editable field's current text from the semantics tree.
        val fields = nodes(activity).mapNotNull { it.config.getOrNull(SemanticsProperties.EditableText)?.text }
        assertTrue(fields.toString(), "64" in fields)
    }
}
