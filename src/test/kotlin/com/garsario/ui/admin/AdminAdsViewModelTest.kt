/*
 * Runs the admin view model against the harness's Supabase server, together with the settings,
 * promo and report view models that feed it. The tests seed that server's tables with insert and
 * read them back with rows. Each test starts an action, then polls through waitFor until the view
 * model state or a server row shows the result. Main is swapped for an unconfined dispatcher
 * before each test, and the admin key is set to the server's.
 */
package com.garsario.ui.admin

import com.garsario.AppHarness
import com.garsario.GarsaRioApp
import com.garsario.core.remote.SupabaseClient
import com.garsario.ui.promo.PromoViewModel
import com.garsario.ui.report.ReportViewModel
import com.garsario.ui.settings.AdPostState
import com.garsario.ui.settings.SettingsViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class AdminAdsViewModelTest {
    private val app get() = RuntimeEnvironment.getApplication() as GarsaRioApp
    private val server = AppHarness.supabase

    @Before fun setUp() {
        // Coroutines the view models launch on Main start at once on the test thread instead of
        // being queued.
        Dispatchers.setMain(UnconfinedTestDispatcher())
        // The key is a stored setting shared by every test, so it is set again before each one.
        // The refusal test overwrites it.
        runBlocking { app.graph.settings.setAdminServiceKey(server.serviceKey) }
    }
    @After fun resetDispatcher() = Dispatchers.resetMain()

    /**
     * Idles up to ten seconds for the condition, then asserts it, so a timeout fails the test
     * instead of falling through.
     */
    private fun waitFor(cond: () -> Boolean) = AppHarness.idle(10_000, cond).also { assertTrue(cond()) }

    @Test
    fun aPostedAdIsApprovedShownWithItsStatsAndReported() {
        val settings = SettingsViewModel(app)
        settings.setAdTitle("Approve me"); settings.setAdLinkUrl("example.org"); settings.submitAd()
        waitFor { settings.adForm.value.adState == AdPostState.SUCCESS }
        val admin = AdminAdsViewModel(app)
        admin.setTab(AdminTab.PENDING)
        waitFor { admin.ads.value.any { it.title == "Approve me" } }
        val ad = admin.ads.value.first { it.title == "Approve me" }
        admin.approveAd(ad)
        // Approval is checked through the app graph's communityAds flow, not the admin list.
        waitFor { app.graph.communityAds.value.any { it.id == ad.id } }

        val promo = PromoViewModel(app)
        // Both calls log an events row whose op is "cad_" plus the ad id. One shown and one click
        // give two rows, which loadMyAds then counts as shown 1 and clicks 1.
        promo.logAdShown("cad_${ad.id}"); promo.logAdClicked("cad_${ad.id}")
        waitFor { server.rows("events").count { it["op"] == JsonPrimitive("cad_${ad.id}") } == 2 }
        settings.loadMyAds()
        waitFor { settings.adStats.value[ad.id]?.let { it.shown == 1L && it.clicks == 1L } == true }

        promo.logAdReport("cad_${ad.id}")
        waitFor { app.graph.communityAds.value.none { it.id == ad.id } }
        admin.refresh()
        // reportCounts is keyed by the ad id as a string, not as a Long.
        waitFor { admin.reportCounts.value[ad.id.toString()] == 1 }
        admin.clearAdReports(ad)
        waitFor { admin.ads.value.first { it.id == ad.id }.reportsReviewed }
        assertTrue(server.rows("ad_reports").none { it["ad_id"] == JsonPrimitive(ad.id) })
    }

    @Test
    fun aBugReportWithAScreenshotReachesTheAdmin() {
        var sent: Boolean? = null
        ReportViewModel(app).submit("the player stops", byteArrayOf(9, 8, 7)) { sent = it }
        waitFor { sent == true }
        val admin = AdminAdsViewModel(app)
        admin.setTab(AdminTab.BUG_REPORTS)
        waitFor { admin.bugReports.value.any { it.description == "the player stops" } }
        val report = admin.bugReports.value.first { it.description == "the player stops" }
        // The screenshot comes back Base64-encoded: bytes 9, 8, 7 split into the 6-bit groups 2,
        // 16, 32, 7, which read CQgH.
        assertEquals("CQgH", report.screenshotBase64)
        admin.updateBugReportStatus(report, "resolved")
        waitFor { admin.bugReports.value.first { it.id == report.id }.status == "resolved" }
        assertEquals(JsonPrimitive("resolved"), server.rows("bug_reports").first { it["id"] == JsonPrimitive(report.id) }["status"])
        admin.deleteBugReport(report)
        waitFor { server.rows("bug_reports").none { it["id"] == JsonPrimitive(report.id) } }
    }

    @Test
    fun theAdminTogglesSchedulesAndDeletesAdsAndSetsSuggestionModes() {
        // insert returns the stored row, so the server-assigned id is read from it as a JSON
        // primitive and parsed to Long.
        val id = (server.insert("user_ads", buildJsonObject { put("title", "Managed"); put("active", true) })["id"] as JsonPrimitive).content.toLong()
        val sid = (server.insert("community_suggestions", buildJsonObject { put("title", "Sug"); put("display_mode", "none") })["id"] as JsonPrimitive).content.toLong()
        val admin = AdminAdsViewModel(app)
        admin.refresh()
        waitFor { admin.ads.value.any { it.id == id } }
        admin.toggleActive(admin.ads.value.first { it.id == id })
        waitFor { server.rows("user_ads").first { it["id"] == JsonPrimitive(id) }["active"] == JsonPrimitive(false) }
        // Times are epoch milliseconds. 0 is the epoch start and 86_400_000 is exactly one day
        // later, and the row stores both as UTC timestamps.
        admin.updateSchedule(admin.ads.value.first { it.id == id }, 0L, 86_400_000L, "note", "fullscreen", intervalMinutes = 30)
        waitFor { server.rows("user_ads").first { it["id"] == JsonPrimitive(id) }["display_mode"] == JsonPrimitive("fullscreen") }
        val row = server.rows("user_ads").first { it["id"] == JsonPrimitive(id) }
        assertEquals(listOf("1970-01-01T00:00Z", "1970-01-02T00:00Z", "note", "30"),
            listOf("show_start", "show_end", "admin_note", "interval_minutes").map { (row[it] as JsonPrimitive).content })
        admin.deleteAd(admin.ads.value.first { it.id == id })
        waitFor { server.rows("user_ads").none { it["id"] == JsonPrimitive(id) } }

        admin.setTab(AdminTab.SUGGESTIONS)
        waitFor { admin.suggestions.value.any { it.id == sid } }
        admin.setSuggestionDisplayMode(admin.suggestions.value.first { it.id == sid }, "banner")
        // A suggestion set to banner is found in communityAds under its id negated.
        waitFor { app.graph.communityAds.value.any { it.id == -sid } }
    }

    @Test
    fun anAppCreatedAndConfiguredIsWhatTheAppFetchesNext() {
        val admin = AdminAdsViewModel(app)
        admin.createApp("Config app")
        waitFor { admin.apps.value.any { it.name == "Config app" } }
        admin.selectApp(admin.apps.value.first { it.name == "Config app" }.id)
        waitFor { admin.appConfig.value != null }
        admin.saveAppConfig(admin.appConfig.value!!.copy(bannerEnabled = true, bannerText = "from admin"), """{"onStart":true,"ads":[]}""")
        waitFor { admin.message.value == "✓ تم حفظ الإعدادات" }
        // A fresh SupabaseClient reads the config back, showing the saved values are what the
        // app's own fetch returns.
        val fetched = runBlocking { SupabaseClient().fetchConfig() }!!
        assertEquals("from admin", fetched.bannerText)
        assertEquals("""{"onStart":true,"ads":[]}""", fetched.adConfig)
    }

    @Test
    fun aBlankOrWrongAdminKeyIsRefused() {
        runBlocking { app.graph.settings.setAdminServiceKey("") }
        val admin = AdminAdsViewModel(app)
        admin.refresh()
        // Asserted right after refresh without waiting, so with a blank key the message is already
        // in place when refresh returns.
        assertEquals("أدخل مفتاح الخدمة في الإعدادات أولاً", admin.message.value)
        runBlocking { app.graph.settings.setAdminServiceKey("wrong-key") }
        admin.refresh()
        // With a wrong key, the refresh ends in a different message from the blank-key one,
        // matched by its start.
        waitFor { admin.message.value.orEmpty().startsWith("لا توجد إعلانات") }
        // UserAd(id = 1) is a placeholder. With the wrong key the update fails, and the message
        // reports it.
        admin.toggleActive(com.garsario.core.model.UserAd(id = 1))
        waitFor { admin.message.value.orEmpty().startsWith("فشل تحديث الحالة") }
    }
}
