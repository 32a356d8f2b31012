/*
 * Exposes ad state as read-only StateFlows for the promo screen and routes ad actions to settings,
 * the Supabase client and analytics. Remote config, community ads and the current route mirror
 * shared graph flows directly. The ad counters are settings flows turned into StateFlows, with a
 * default value until settings first emits. Every write runs in its own viewModelScope coroutine.
 * Reporting an ad records it locally. When the id is numeric after the "cad_" prefix, it also
 * reports the ad to the server and drops it from the shared list.
 */
package com.garsario.ui.promo

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garsario.GarsaRioApp
import com.garsario.core.FileLog
import com.garsario.core.model.toUserAds
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * جسر رفيع لحالة الإعلانات والإعداد عن بُعد + تسجيل الأحداث. هذا الكلاسُ يكشف التدفقات فقط.
 */
class PromoViewModel(app: Application) : AndroidViewModel(app) {
    private val graph = (app as GarsaRioApp).graph

    val config = graph.remoteConfig.asStateFlow()
    val communityAds = graph.communityAds.asStateFlow()

    /**
     * WhileSubscribed(5_000) keeps collecting settings for five seconds after the last collector
     * leaves, so a brief resubscribe such as a rotation does not restart the upstream.
     */
    val adOpCount:          StateFlow<Int>  = graph.settings.adOpCount.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)
    val adDoneCount:        StateFlow<Int>  = graph.settings.adDoneCount.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)
    val adLastShown:        StateFlow<Int>  = graph.settings.adLastShown.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)
    val adLastShownEnd:     StateFlow<Int>  = graph.settings.adLastShownEnd.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)
    val adRotation:         StateFlow<Int>  = graph.settings.adRotation.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)
    val adLastShownAtMs:    StateFlow<Long> = graph.settings.adLastShownAtMs.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0L)
    /**
     * Unlike the counters above, this flow starts at 1 before settings emits.
     */
    val adFrequencyMultiplier: StateFlow<Int> = graph.settings.adFrequencyMultiplier.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 1)
    val reportedAdIds: StateFlow<Set<String>> = graph.settings.reportedAdIds.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptySet())
    val currentRoute = graph.currentRoute.asStateFlow()

    /**
     * The three writes run one after another in one coroutine, so the timestamp is read only after
     * both index writes finish; the returned Job can be joined or cancelled.
     */
    fun markShown(start: Int, end: Int) = viewModelScope.launch {
        graph.settings.setAdLastShown(start)
        graph.settings.setAdLastShownEnd(end)
        graph.settings.setAdLastShownAtMs(System.currentTimeMillis())
    }

    fun bumpAdRotation() = viewModelScope.launch {
        graph.settings.bumpAdRotation()
    }

    /**
     * يجلب إعلانات + اقتراحات المجتمع لتحديث قائمة الإعلانات.
     */
    fun refreshCommunityAds() {
        viewModelScope.launch {
            // If either fetch throws, communityAds keeps its previous value and only a warning is
            // logged.
            runCatching {
                val ads = graph.supabase.fetchCommunityAds()
                val suggestionAds = graph.supabase.fetchActiveSuggestionsAsAds().toUserAds()
                // Fetched ads come first in the list, followed by suggestions.
                graph.communityAds.value = ads + suggestionAds
                FileLog.i("Ad", "تحديث إعلانات المجتمع: ${ads.size} إعلان + ${suggestionAds.size} اقتراح")
            }.onFailure { FileLog.w("Ad", "فشل تحديث إعلانات المجتمع: ${it.message}") }
        }
    }

    fun logAdShown(id: String)   = graph.analytics.adShown(id)
    fun logAdViewed(id: String)  = graph.analytics.adViewed(id)
    fun logAdClicked(id: String) = graph.analytics.adClicked(id)
    fun logAdReport(id: String) {
        graph.analytics.adReported(id)
        // تذكُّر محلي فوري للإعلان المُبلَّغ عنه + إبلاغ السيرفر.
        viewModelScope.launch { graph.settings.addReportedAdId(id) }
        // For example, "cad_42" reports 42, while an id with a non-numeric remainder skips the
        // server call and the removal but is still stored locally.
        id.removePrefix("cad_").toLongOrNull()?.let { realId ->
            viewModelScope.launch {
                val installId = graph.settings.installId()
                graph.supabase.reportAdAbuse(realId, installId)
                // حذف الإعلان المُبلَّغ عنه من القائمة المحلية.
                graph.communityAds.update { current -> current.filterNot { it.id == realId } }
            }
        }
    }
}
