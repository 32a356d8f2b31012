/*
 * A Robolectric test of the merge screen. It makes a red 64×64 picture and a 3-second tone with
 * ffmpeg, then opens MainActivity straight at the merge route. It answers each document picker the
 * screen opens, taps Merge, and waits for the saved-to message. Finally it checks that the output
 * video's duration matches the tone's within 300 ms.
 */
package com.garsario.ui.merge

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.provider.DocumentsContract
import com.garsario.AppHarness
import com.garsario.GarsaRioApp
import com.garsario.MainActivity
import com.garsario.stubs.DocumentsStandIn
import com.garsario.ui.navigation.Routes
import com.garsario.ui.closeApp
import com.garsario.ui.tapOn
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MergeScreenTest {
    private val app get() = RuntimeEnvironment.getApplication() as GarsaRioApp

    /**
     * The file's path is appended after the lavfi arguments, so it becomes ffmpeg's output.
     */
    private fun make(f: File, vararg lavfi: String) = f.also {
        it.parentFile!!.mkdirs()
        // The arguments after the input pass through as given: for the picture, "-frames:v 1"
        // limits the output to one frame.
        val p = ProcessBuilder(listOf("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i") + lavfi + it.path).inheritIO().start()
        assertEquals(0, p.waitFor())
    }

    /** Answers the document picker the button opens with [f]. */
    private fun pick(activity: Activity, button: String, f: File) {
        tapOn(activity, button)
        // The picker intent that the tap started, which receiveResult needs in order to route the
        // answer back.
        val picker = shadowOf(activity).nextStartedActivityForResult
        // The document id is "primary:" plus the path relative to external storage, for example
        // "primary:Pictures/merge/cover.png".
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(DocumentsContract.buildDocumentUri(
            DocumentsStandIn.AUTHORITY, "primary:" + f.relativeTo(Environment.getExternalStorageDirectory()).path)))
        AppHarness.settle()
    }

    /** From the app's start: a picture and a 3 s tone give Download/GarsaRio/cover_merged.mp4, as long as the tone. */
    @Test
    fun pictureAndAudioMergeIntoAVideoAsLongAsTheAudio() {
        val dir = File(Environment.getExternalStorageDirectory(), "Pictures/merge")
        val pic = make(File(dir, "cover.png"), "color=c=red:s=64x64", "-frames:v", "1")
        val tone = make(File(dir, "tone.mp3"), "sine=frequency=440:duration=3")
        // Grants all-files access.
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        // The home screen's merge card, opened as a notification or a link opens a route.
        val controller = AppHarness.launch(shadowOf(MainActivity.openIntent(app, Routes.MERGE)).savedIntent)
        val activity = controller.get()
        pick(activity, "Pick a picture or video", pic)
        pick(activity, "Pick an audio file", tone)
        tapOn(activity, "Merge")
        val out = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "GarsaRio/cover_merged.mp4")
        AppHarness.idle(60_000) { "Saved to ${out.absolutePath}" in AppHarness.texts(activity) }
        assertTrue(AppHarness.texts(activity).toString(), "Saved to ${out.absolutePath}" in AppHarness.texts(activity))
        // A tolerance of 300 ms accepts durations from 2700 to 3300 ms.
        assertEquals(3000.0, app.graph.engine.durationMs(out.absolutePath).toDouble(), 300.0)
        closeApp(controller)
    }
}
