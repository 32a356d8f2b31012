package com.garsario.ui.promo

import androidx.lifecycle.ViewModelProvider
import com.garsario.AppHarness
import com.garsario.AppHarness.graph
import com.garsario.R
import com.garsario.core.remote.AppRemoteConfig
import com.garsario.ui.admin.AdCreativeForm
import com.garsario.ui.admin.AdPlanForm
import com.garsario.ui.admin.AdSlideForm
import com.garsario.ui.admin.AdminAdsViewModel
import com.garsario.ui.admin.toJson
import com.garsario.ui.tapOn
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PromoLayerTest {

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
        // Ahead of it a creative whose one slide has no URL: the plan drops it, so it never takes the rotation's turn.
        val plan = AdPlanForm(onOpen = false, onEnd = true, showName = true, creatives = listOf(AdCreativeForm("ad_blank", "No Slides"),
            AdCreativeForm("ad_end", "After Work", "", listOf(AdSlideForm("https://www.youtube.com/watch?v=sineLesson1", 30)))))
        graph.remoteConfig.value = AppRemoteConfig(adEnabled = true, adFrequency = 2, adConfig = plan.toJson())
        val activity = AppHarness.launch().get()
        val size = AppHarness.youtube.let { it.file(it.videos[0], "18").length() }
        AppHarness.idle(20_000) { graph.adMediaCache.getCachedBytes("sineLesson1", 0, size) == size }
        assertEquals(size, graph.adMediaCache.getCachedBytes("sineLesson1", 0, size))
        // A job that ends well counts as ProcessingWorker counts it; the ad comes after every second one, so the
        // show is stored (done count at the show, rotation, time) at the second job and not at the first.
        val promo = ViewModelProvider(activity)[PromoViewModel::class.java]
        fun stored() = runBlocking { graph.settings.run { listOf(adDoneCount.first(), adLastShownEnd.first(), adRotation.first(), adLastShownAtMs.first() > 0) } }
        runBlocking { graph.settings.bumpAdDoneCount() }
        AppHarness.idle(5000) { promo.adDoneCount.value == 1 }
        AppHarness.settle()
        assertEquals(listOf(1, -1, 0, false), stored())
        runBlocking { graph.settings.bumpAdDoneCount() }
        AppHarness.idle(5000) { stored() == listOf(2, 2, 1, true) && "After Work" in AppHarness.texts(activity) }
        assertEquals(listOf(2, 2, 1, true), stored())
        assertTrue(AppHarness.texts(activity).toString(), AppHarness.texts(activity).containsAll(listOf("After Work", activity.getString(R.string.ad_report))))
    }
}
