/*
 * Checks SettingsViewModel against the app's settings store and the Supabase server the harness
 * runs. Settings written through one view model are read back through a fresh one. Google sign-in
 * and sign-out change both the stored session and the server's signed-in list. A user ad goes
 * through upload, post, edit and delete, and bad ad input is refused. Main is swapped for an
 * UnconfinedTestDispatcher around each test, so view-model work on Main runs at once. Values are
 * awaited with Flow.await, which collects on an IO coroutine while AppHarness.idle keeps the main
 * looper running.
 */
package com.garsario.ui.settings

import android.net.Uri
import com.garsario.AppHarness
import com.garsario.GarsaRioApp
import com.garsario.core.AppLocale
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class SettingsViewModelTest {
    private val app get() = RuntimeEnvironment.getApplication() as GarsaRioApp
    private val server = AppHarness.supabase

    @Before fun mainDispatcher() = Dispatchers.setMain(UnconfinedTestDispatcher())
    @After fun resetDispatcher() = Dispatchers.resetMain()

    /** The flow's first value that meets [cond], waited for while the main looper runs (the writes may need it). */
    private fun <T> Flow<T>.await(cond: (T) -> Boolean): T {
        // The deferred carries the value from the IO collector to the looper loop. If idle times
        // out after 60 s, getCompleted throws, which fails the test.
        val got = CompletableDeferred<T>()
        val collecting = CoroutineScope(Dispatchers.IO).launch { got.complete(first(cond)) }
        AppHarness.idle(60_000) { got.isCompleted }
        // Cancelled in case first never returned, so the collector does not outlive the call.
        collecting.cancel()
        return got.getCompleted()
    }
    private fun waitFor(cond: () -> Boolean) = AppHarness.idle(60_000, cond)

    @Test
    fun eachSettingIsKeptForTheNextScreen() {
        // The preset "old" is saved first, so deletePreset has something to remove.
        runBlocking { app.graph.settings.savePreset("old", "{}") }
        SettingsViewModel(app).run {
            // The port-9 URL is only stored and compared, never fetched here.
            setProvider("GEMINI"); setApiKey("k-123"); setAnalytics(false); setYoutubeApiUrl("http://127.0.0.1:9/api")
            setAdminServiceKey("admin-k"); setDownloadSpeedKbps(300); setConcurrentDownloads(4); setAppTheme("dark")
            setAdFrequencyMultiplier(3); deletePreset("old")
        }
        val lang = AppLocale.get(app)
        // setLang takes the current locale and the new one. The old value stays in lang so it can
        // be restored at the end.
        setLang(lang, app, "en")
        // A new view model, as the screen makes after the activity restarts, reads them back from the store.
        val again = SettingsViewModel(app)
        val s = app.graph.settings
        // Some values are read from the store and others from the new view model. Each await waits
        // for the expected value rather than the first emission, which may still be the old value.
        assertEquals("GEMINI", s.aiProvider.await { it == "GEMINI" })
        assertEquals("k-123", s.apiKey.await { it == "k-123" })
        assertFalse(s.analyticsEnabled.await { !it })
        assertEquals("http://127.0.0.1:9/api", again.youtubeApiUrl.await { it.startsWith("http://127") })
        assertEquals("admin-k", again.adminServiceKey.await { it == "admin-k" })
        assertEquals(300, s.downloadSpeedKbps.await { it == 300 })
        assertEquals(4, s.concurrentDownloads.await { it == 4 })
        assertEquals("dark", again.appTheme.await { it == "dark" })
        assertEquals(3, s.adFrequencyMultiplier.await { it == 3 })
        // await returns the first preset set without "old", and the assert checks that set again.
        assertTrue("old" !in s.presets.await { "old" !in it })
        assertEquals("en", AppLocale.get(app))
        // The store outlives the test: later tests start from the defaults.
        AppLocale.set(app, lang)
        // Resets to the values later tests expect: analytics on, LOCAL provider, system theme, 2
        // downloads, speed 0, multiplier 1 and the default URL.
        runBlocking { s.setAnalyticsEnabled(true); s.setAiProvider("LOCAL"); s.setAppTheme("system"); s.setConcurrentDownloads(2)
            s.setDownloadSpeedKbps(0); s.setAdFrequencyMultiplier(1); s.setYoutubeApiUrl(com.garsario.data.prefs.SettingsStore.DEFAULT_YOUTUBE_API_URL) }
    }

    @Test
    fun signInStoresTheSessionAndSignOutClearsIt() {
        val vm = SettingsViewModel(app)
        // The account row collects the session, as the screen does.
        val shown = CoroutineScope(Dispatchers.Unconfined).launch { vm.authSession.collect {} }
        vm.signInWithGoogle(app)
        val session = vm.authSession.await { it != null }!!
        // The email and name must match the user the test server signs in.
        assertEquals("tester@example.com", session.email)
        assertEquals("Test User", session.displayName)
        assertTrue("tester@example.com" in server.signedIn())
        vm.signOutGoogle(app)
        // Sign-out is checked in two places: the stored session turns null, and the server no
        // longer lists the email.
        app.graph.settings.authSession.await { it == null }
        waitFor { "tester@example.com" !in server.signedIn() }
        assertTrue("tester@example.com" !in server.signedIn())
        shown.cancel()
    }

    @Test
    fun anAdIsPostedWithItsImageThenEditedAndDeleted() {
        val vm = SettingsViewModel(app)
        // Three bytes are enough, because only their exact round trip through the upload is
        // checked.
        val png = File(app.cacheDir, "ad.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        vm.uploadMedia(app, Uri.fromFile(png), "image")
        waitFor { vm.adForm.value.mediaUploadState == MediaUploadState.DONE }
        val imageUrl = vm.adForm.value.imageUrl
        // Fetching imageUrl over HTTP shows the public URL serves exactly the uploaded bytes.
        assertEquals(listOf<Byte>(1, 2, 3), java.net.URL(imageUrl).readBytes().toList())

        vm.setAdTitle("Posted ad"); vm.setAdLinkUrl("example.com/shop"); vm.setAdEmailForm("me@example.com")
        vm.submitAd()
        waitFor { vm.adForm.value.adState == AdPostState.SUCCESS }
        // The form made again fills in the saved email.
        SettingsViewModel(app).adForm.await { it.email == "me@example.com" }
        val row = server.rows("user_ads").last()
        assertEquals(JsonPrimitive("Posted ad"), row["title"])
        assertEquals(JsonPrimitive(imageUrl), row["image_url"])
        assertEquals(JsonPrimitive("https://example.com/shop"), row["link_url"])
        val id = (row["id"] as JsonPrimitive).content.toLong()
        // An ad_shown event whose op is "cad_" followed by the row id is inserted by hand. The
        // wait below expects the ad's stats to count it as shown once.
        server.insert("events", buildJsonObject { put("event", "ad_shown"); put("op", "cad_$id") })

        vm.loadMyAds()
        waitFor { vm.myAds.value.any { it.id == id } && vm.adStats.value[id]?.shown == 1L }
        // A freshly posted ad must come back with active false.
        assertFalse("a new ad waits for the admin", vm.myAds.value.first { it.id == id }.active)

        // startEditAd loads the row into the form, so this submitAd changes that ad rather than
        // posting a second one.
        vm.startEditAd(vm.myAds.value.first { it.id == id }); vm.setAdTitle("Edited ad"); vm.submitAd()
        waitFor { vm.myAds.value.any { it.title == "Edited ad" } }
        vm.deleteMyAd(vm.myAds.value.first { it.id == id })
        waitFor { vm.myAds.value.none { it.id == id } }
        assertTrue(server.rows("user_ads").none { it["id"] == JsonPrimitive(id) })
    }

    @Test
    fun aBlankTitleOrABadLinkIsRefused() {
        val vm = SettingsViewModel(app)
        vm.setAdLinkUrl("example.com")
        vm.submitAd()
        // Main is unconfined, so the refusal message is already set when submitAd returns.
        assertEquals("العنوان والرابط مطلوبان", vm.adForm.value.statusMessage)
        vm.setAdTitle("t"); vm.setAdLinkUrl("not a link")
        vm.submitAd()
        // An unparsable link gives a message naming example.com as a sample form.
        assertTrue(vm.adForm.value.statusMessage.orEmpty().contains("example.com"))
    }
}
