/*
 * Drives the admin config screen through the launched activity. It seeds an apps row and its
 * app_config row, sets the admin key, opens the admin route by deep link and adds a slide. The
 * file picker the slide opens is answered through Robolectric's activity shadow. The test ends
 * once the uploaded link shows in an editable field and serves the picked bytes.
 */
package com.garsario.ui.admin

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.garsario.AppHarness
import com.garsario.AppHarness.graph
import com.garsario.R
import com.garsario.ui.navigation.Routes
import com.garsario.ui.semanticsNodes
import com.garsario.ui.tapOn
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdminConfigScreenTest {
    /** A slide's file is picked as an image or a video, uploaded, and its link set on the slide. */
    @Test
    fun aSlideFileIsPickedUploadedAndLinked() {
        val server = AppHarness.supabase
        val appRow = server.insert("apps", buildJsonObject { put("name", "GarsaRio") })
        // The config row points at the app row's id, so the config tab has something to load.
        server.insert("app_config", buildJsonObject { put("app_id", appRow["id"]!!) })
        runBlocking { graph.settings.setAdminServiceKey(server.serviceKey) }
        val activity = AppHarness.launch().get()
        // Setting the pending deep-link route navigates without taps. The wait ends when
        // currentRoute reaches it.
        graph.pendingDeepLinkRoute.value = Routes.ADMIN_ADS
        AppHarness.idle(5_000) { graph.currentRoute.value == Routes.ADMIN_ADS }
        tapOn(activity, RuntimeEnvironment.getApplication().getString(R.string.admin_tab_config))
        AppHarness.idle(10_000) { "إضافة إعلان" in AppHarness.texts(activity) }
        tapOn(activity, "إضافة إعلان")
        tapOn(activity, "ارفع ملف")
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(listOf("image/*", "video/mp4", "video/webm"), picker.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)?.toList())

        val png = File(activity.cacheDir, "slide.png").apply { writeBytes(byteArrayOf(4, 5, 6)) }
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        // Recomputed on each call: the first editable text that holds config_media, or null until
        // the upload sets it.
        val link = { semanticsNodes(activity).mapNotNull { it.config.getOrNull(SemanticsProperties.EditableText)?.text }.firstOrNull { "config_media" in it } }
        AppHarness.idle(10_000) { link() != null }
        // The link is fetched with java.net.URL and must return the same three bytes. The link
        // itself is the failure message.
        assertTrue(link().toString(), java.net.URL(link()).readBytes().contentEquals(byteArrayOf(4, 5, 6)))
    }
}
