/*
 * Checks the Settings tab through the UI. It opens from the bottom bar and stays after an activity
 * recreate. Share log sends the log file as a stream. The report sheet's screenshot can be
 * attached and removed. openSettings launches the activity and waits for the tab's title. scrollTo
 * scrolls the first scrollable node in 400-pixel steps until a label shows among the screen's
 * texts. Outgoing intents are read back from the Robolectric shadow activity, so nothing is really
 * started.
 */
package com.garsario.ui.settings

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import com.garsario.AppHarness
import com.garsario.R
import com.garsario.ui.semanticsNodes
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
class SettingsScreenTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** The Settings tab, tapped in the bottom bar. */
    private fun openSettings(): Activity {
        val activity = AppHarness.launch().get()
        val label = app.getString(R.string.nav_settings)
        // Waits for the bar's label before tapping, so the tap does not race the first
        // composition.
        AppHarness.idle(30_000) { label in AppHarness.texts(activity) }
        tapOn(activity, label)
        AppHarness.idle(30_000) { app.getString(R.string.settings_title) in AppHarness.texts(activity) }
        return activity
    }

    /** Scrolls the settings list, as a finger would, until [label] shows. */
    private fun scrollTo(activity: Activity, label: String) {
        // Gives up silently after 60 steps, which is up to 24,000 px of scrolling. A label that
        // never shows then fails at the following tap or assertion.
        repeat(60) {
            if (label in AppHarness.texts(activity)) return
            // Scrolls the first node offering ScrollBy by 0 horizontally and 400 vertically.
            // settle lets composition catch up before the next check.
            semanticsNodes(activity).first { SemanticsActions.ScrollBy in it.config }.config[SemanticsActions.ScrollBy].action!!.invoke(0f, 400f)
            AppHarness.settle()
        }
    }

    @Test
    fun theSettingsTabOpensFromTheStartAndAgainAfterARestart() {
        val controller = AppHarness.launch()
        // Tap the bottom bar's Settings tab.
        val label = app.getString(R.string.nav_settings)
        AppHarness.idle(10_000) { label in AppHarness.texts(controller.get()) }
        tapOn(controller.get(), label)
        // Three texts from different parts of the tab, so the check fails if only the title
        // composed.
        val want = listOf(R.string.settings_title, R.string.settings_account, R.string.ai_provider_label).map { app.getString(it) }
        AppHarness.idle(10_000) { AppHarness.texts(controller.get()).containsAll(want) }
        assertTrue(AppHarness.texts(controller.get()).toString(), AppHarness.texts(controller.get()).containsAll(want))
        // recreate destroys and rebuilds the activity, as a configuration change does. The same
        // three texts must come back afterwards.
        controller.recreate()
        AppHarness.idle(10_000) { AppHarness.texts(controller.get()).containsAll(want) }
        assertTrue(AppHarness.texts(controller.get()).toString(), AppHarness.texts(controller.get()).containsAll(want))
    }

    /** "Share log" hands the app's log file to the share sheet through the app's file provider. */
    @Test
    fun theLogIsShared() {
        val activity = openSettings()
        scrollTo(activity, app.getString(R.string.share_log))
        tapOn(activity, app.getString(R.string.share_log))
        // The started activity is a chooser, whose EXTRA_INTENT holds the actual send intent. The
        // log travels as that intent's EXTRA_STREAM content URI.
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val log = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // Reading through the content resolver shows the URI is served. The file must hold the
        // "app start" line written at launch.
        assertTrue(app.contentResolver.openInputStream(log)!!.reader().readText().contains("app start"))
    }

    /** The report sheet's screenshot: its button picks one, the preview's button removes it and the pick button is back. */
    @Test
    fun theReportSheetAttachesAndRemovesAScreenshot() {
        val activity = openSettings()
        scrollTo(activity, "الإبلاغ عن مشكلة")
        tapOn(activity, "الإبلاغ عن مشكلة")
        AppHarness.idle(30_000) { "إرفاق لقطة" in AppHarness.texts(activity) }
        tapOn(activity, "إرفاق لقطة")
        // The attach button must ask for ACTION_GET_CONTENT. The answer is then given by hand with
        // a file URI.
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        // A 4x4 ARGB bitmap compressed to PNG gives a small but valid image file.
        val png = File(app.cacheDir, "shot.png").apply {
            outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        // The remove button's text showing means the preview replaced the attach button.
        AppHarness.idle(30_000) { "حذف اللقطة" in AppHarness.texts(activity) }
        tapOn(activity, "حذف اللقطة")
        AppHarness.idle(30_000) { "إرفاق لقطة" in AppHarness.texts(activity) }
        // Both parts are checked: the attach text is back and the remove text is gone.
        assertTrue(AppHarness.texts(activity).toString(), "إرفاق لقطة" in AppHarness.texts(activity) && "حذف اللقطة" !in AppHarness.texts(activity))
    }
}
