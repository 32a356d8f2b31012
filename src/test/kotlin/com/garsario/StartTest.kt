package com.garsario

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.garsario.AppHarness.graph
import com.garsario.data.db.JobEntity
import com.garsario.data.db.JobStatus
import com.garsario.ui.navigation.Routes
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The start: MainActivity under the harness, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    companion object {
        /** Runs before the app of any test here starts, so its startup fetch finds the config. */
        @BeforeClass @JvmStatic
        fun seedRemoteConfig() {
            // A single app_config row with three fields; the fourth asserted later comes from the
            // defaults.
            AppHarness.supabase.insert("app_config", buildJsonObject {
                put("banner_enabled", true)
                put("banner_text", "stand-in banner")
                put("ad_seconds", 7)
            })
        }
    }

    @Test
    fun appStartsOnHomeWithItsOperationCards() {
        val activity = AppHarness.launch().get()
        // launch already settles the main looper for a second, so the start route is set by the
        // time this reads it.
        assertEquals("home", graph.currentRoute.value)
        val texts = AppHarness.texts(activity)
        assertTrue(texts.toString(), activity.getString(R.string.op_convert) in texts)
        assertTrue(texts.toString(), activity.getString(R.string.nav_settings) in texts)
    }

    /** A finished job in the home screen's recent activity shows its status as the log screen names it. */
    @Test
    @Config(qualifiers = "w400dp-h2000dp")
    fun recentActivityShowsAJobsStatusLabel() {
        // Inserted before launch, through the DAO of the same graph the app uses, so the home
        // screen has a finished job to list.
        runBlocking { graph.dao.insertJob(JobEntity(type = "AUDIO_CONVERT", title = "finished job", paramsJson = "{}",
            outputFolderUri = "", status = JobStatus.DONE, createdAt = 1L)) }
        val activity = AppHarness.launch().get()
        // The list may fill in after launch, so the looper runs until the title shows, for up to
        // 30 s of real time.
        AppHarness.idle(30_000) { "finished job" in AppHarness.texts(activity) }
        val texts = AppHarness.texts(activity)
        // The label must be the localised status_done text, and the raw JobStatus.DONE value must
        // not show on screen.
        assertTrue(texts.toString(), activity.getString(R.string.status_done) in texts && JobStatus.DONE !in texts)
    }

    @Test
    fun remoteConfigAndAppOpenEventGoThroughTheStandIn() {
        AppHarness.idle(5000) { graph.remoteConfig.value.bannerEnabled }
        assertEquals("stand-in banner", graph.remoteConfig.value.bannerText)
        assertEquals(7, graph.remoteConfig.value.adSeconds)
        // Fields the row leaves out keep their defaults.
        assertEquals(true, graph.remoteConfig.value.adFullscreen)
        AppHarness.idle(5000) { AppHarness.supabase.rows("events").isNotEmpty() }
        // The newest events row must carry app_open as its event.
        assertEquals(JsonPrimitive("app_open"), AppHarness.supabase.rows("events").last()["event"])
    }

    @Test
    fun sharedTextHandsYoutubeAndFacebookLinksOver() {
        // One text with three links: the YouTube and Facebook ones each go to their own pending
        // list, and the third goes to neither.
        val shared = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(
            Intent.EXTRA_TEXT,
            "see https://youtu.be/abcdefghijk and https://fb.watch/x1y2/ and https://example.org/page",
        )
        // Only create is needed: the hand-over has already happened when create returns, without
        // the harness's launch.
        Robolectric.buildActivity(MainActivity::class.java, shared).create()
        assertEquals(listOf("https://youtu.be/abcdefghijk"), graph.pendingYoutubeUrl.value)
        assertEquals(listOf("https://fb.watch/x1y2/"), graph.pendingFacebookUrl.value)
        // Made again from its saved state (turned, or its process brought back), it hands them over no second time.
        Robolectric.buildActivity(MainActivity::class.java, shared).create(Bundle())
        // create(Bundle()) passes a non-null saved state, even though it is empty, and the list
        // still holds only its first entry.
        assertEquals(listOf("https://youtu.be/abcdefghijk"), graph.pendingYoutubeUrl.value)
    }

    @Test
    fun notificationRouteExtraNavigates() {
        val app = RuntimeEnvironment.getApplication()
        // openIntent takes a route and a notification id; this one carries diagnostic_log under id
        // 6001.
        val tap = MainActivity.openIntent(app, "diagnostic_log", 6001)
        // Another notification id gives another PendingIntent, so one tap never opens another's route.
        assertNotEquals(tap, MainActivity.openIntent(app, "log/1", 6002))
        // savedIntent is the Intent inside the PendingIntent, so the activity receives the route
        // extra as a tapped notification would deliver it.
        AppHarness.launch(shadowOf(tap).savedIntent)
        AppHarness.idle(3000) { graph.currentRoute.value == "diagnostic_log" }
        assertEquals("diagnostic_log", graph.currentRoute.value)
        // Once the route is reached, the pending deep link is consumed and back to null.
        assertEquals(null, graph.pendingDeepLinkRoute.value)
    }

    @Test
    fun youtubeLinkOnTheClipboardIsOfferedOnce() {
        val app = RuntimeEnvironment.getApplication()
        (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText("t", "watch https://www.youtube.com/watch?v=abcdefghijk now"))
        // launch gives the window focus, which is when the clipboard is read; only the YouTube URL
        // is taken out of the surrounding words.
        val controller = AppHarness.launch()
        assertEquals("https://www.youtube.com/watch?v=abcdefghijk", graph.clipboardSuggestion.value)
        graph.clipboardSuggestion.value = null
        // After clearing, focus comes again with the same clip, and nothing is offered a second
        // time.
        controller.get().onWindowFocusChanged(true)
        assertEquals(null, graph.clipboardSuggestion.value)
        // Ends on settle so no Compose frame is left waiting into the next test.
        AppHarness.settle()
    }
}
