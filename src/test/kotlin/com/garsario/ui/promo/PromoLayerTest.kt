package com.garsario.ui.promo

import com.garsario.AppHarness
import com.garsario.AppHarness.graph
import com.garsario.R
import com.garsario.core.remote.AppRemoteConfig
import com.garsario.ui.admin.AdCreativeForm
import com.garsario.ui.admin.AdPlanForm
import com.garsario.ui.admin.AdSlideForm
import com.garsario.ui.admin.AdminAdsViewModel
import com.garsario.ui.admin.toJson
import com.garsario.ui.freshAppStatics
import com.garsario.ui.tapOn
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PromoLayerTest {
    @Before fun fresh() = freshAppStatics()

    @Test
    fun anAdPlanOnOpenShowsItsAdAtTheAppsStartAndItsReportIsKept() {
        // The admin enables the ad and saves a plan shown on open, as the config tab does.
        runBlocking { graph.settings.setAdminServiceKey(AppHarness.supabase.serviceKey) }
        val admin = AdminAdsViewModel(RuntimeEnvironment.getApplication())
        admin.createApp("Promo app")
        AppHarness.idle(10_000) { admin.apps.value.any { it.name == "Promo app" } }
        admin.selectApp(admin.apps.value.first { it.name == "Promo app" }.id)
        AppHarness.idle(10_000) { admin.appConfig.value != null }
        val plan = AdPlanForm(onOpen = true, showName = true, creatives = listOf(AdCreativeForm("ad_spring", "Spring Sale", "example.org",
            listOf(AdSlideForm("${AppHarness.supabase.url}/storage/v1/object/public/ad-media/spring.png", 30)))))
        admin.saveAppConfig(admin.appConfig.value!!.copy(adEnabled = true), plan.toJson())
        AppHarness.idle(10_000) { admin.message.value == "✓ تم حفظ الإعدادات" }
        // The app's start fetches it.
        graph.remoteConfig.value = runBlocking { graph.supabase.fetchConfig() }!!

        val activity = AppHarness.launch().get()
        val report = activity.getString(R.string.ad_report)
        AppHarness.idle(5000) { "Spring Sale" in AppHarness.texts(activity) }
        assertTrue(AppHarness.texts(activity).toString(), AppHarness.texts(activity).containsAll(listOf("Spring Sale", report)))

        tapOn(activity, report)
        assertFalse(AppHarness.texts(activity).toString(), "Spring Sale" in AppHarness.texts(activity))
        fun reported() = runBlocking { graph.settings.reportedAdIds.first() }
        AppHarness.idle(5000) { reported().isNotEmpty() }
        assertEquals(setOf("ad_spring"), reported())
    }

    @Test
    fun anEndOfJobPlanShowsItsVideoAdEveryNthFinishedJob() {
        // A YouTube video as the ad (the stand-in's): its first bytes are fetched ahead into the ad media cache.
        val plan = AdPlanForm(onOpen = false, onEnd = true, creatives = listOf(AdCreativeForm("ad_end", "After Work", "",
            listOf(AdSlideForm("https://www.youtube.com/watch?v=sineLesson1", 30)))))
        graph.remoteConfig.value = AppRemoteConfig(adEnabled = true, adFrequency = 2, adConfig = plan.toJson())
        val activity = AppHarness.launch().get()
        val size = AppHarness.youtube.let { it.file(it.videos[0], "18").length() }
        AppHarness.idle(20_000) { graph.adMediaCache.getCachedBytes("sineLesson1", 0, size) == size }
        assertEquals(size, graph.adMediaCache.getCachedBytes("sineLesson1", 0, size))
        // A job that ends well counts as ProcessingWorker counts it; the ad comes after every second one.
        fun jobDone() { runBlocking { graph.settings.bumpAdDoneCount() }; AppHarness.idle(1500) }
        jobDone()
        assertFalse(AppHarness.texts(activity).toString(), AppHarness.texts(activity).contains(activity.getString(R.string.ad_report)))
        jobDone()
        AppHarness.idle(3000) { activity.getString(R.string.ad_report) in AppHarness.texts(activity) }
        assertTrue(AppHarness.texts(activity).toString(), activity.getString(R.string.ad_report) in AppHarness.texts(activity))
        // The show is stored (rotation, last shown): the next test's app waits on the settings it writes.
        AppHarness.idle(5000) { runBlocking { graph.settings.adRotation.first() > 0 && graph.settings.adLastShownAtMs.first() > 0 } }
    }

    @Test
    fun thePlanParseKeepsTheAdminsTriggersAndDropsEmptySlides() {
        val plan = parseAdPlan("""{"onOpen":false,"onStart":true,"onEnd":true,"onReturn":true,"showName":true,"ads":[
            {"id":"a1","name":"One","l":"https://one.example","slides":[{"u":"https://one.example/1.png","d":4},{"u":"","d":9},{"u":"https://one.example/2.mp4","d":"x"}]},
            {"id":"a2","name":"Empty","l":"","slides":[]}]}""")
        assertEquals(listOf(false, true, true, true, true), listOf(plan.onOpen, plan.onStart, plan.onEnd, plan.onReturn, plan.showName))
        assertEquals(listOf(AdCreative("a1", "One", "https://one.example",
            listOf(AdSlide("https://one.example/1.png", 4), AdSlide("https://one.example/2.mp4", 0)))), plan.creatives)
        // An older config with only the ad image: one creative of that image, shown on open.
        val legacy = parseAdPlan("https://one.example/ad.png")
        assertTrue(legacy.onOpen)
        assertEquals(listOf(AdSlide("https://one.example/ad.png", 0)), legacy.creatives.single().slides)
        assertEquals(emptyList<AdCreative>(), parseAdPlan("{not json").creatives)
    }
}
