package com.garsario.ui.home

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garsario.AppGraph
import com.garsario.GarsaRioApp
import com.garsario.core.model.HistoryEntry
import com.garsario.core.model.UserAd
import com.garsario.core.remote.AppRemoteConfig
import com.garsario.data.db.JobEntity
import com.garsario.data.repo.JobRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class HomeViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Both casts assume the Application is GarsaRioApp; any other Application fails with
     * ClassCastException when the view model is built.
     */
    private val jobs: JobRepository = (app as GarsaRioApp).jobs
    private val graph: AppGraph = (app as GarsaRioApp).graph

    /** Banner source, bound directly to the graph's remote config flow. */
    val banner: MutableStateFlow<AppRemoteConfig> = graph.remoteConfig

    /** Community ads held by the graph, exposed read-only. */
    val communityAds: StateFlow<List<UserAd>> =
        graph.communityAds.asStateFlow()

    /** Background tasks currently in flight, each carrying its own notification id. */
    val backgroundTasks: StateFlow<List<AppGraph.BackgroundTask>> = graph.backgroundTasks

    /** Whether a community ad has already been shown in this session. */
    var communityAdShown = false
        /**
         * Only markCommunityAdShown sets this, and nothing resets it, so it stays true for the
         * life of this view model.
         */
        private set
    fun markCommunityAdShown() { communityAdShown = true }

    /** Jobs that are still pending, running or paused. */
    val activeJobs: StateFlow<List<JobEntity>> = jobs.observeJobs()
        .map { list -> list.filter { it.status == "PENDING" || it.status == "RUNNING" || it.status == "PAUSED" } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** 4 most-recent finished jobs for the "Recent" card. */
    val recentJobs: StateFlow<List<JobEntity>> = graph.dao
        .observeRecentDoneJobs(limit = 4)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** 4 most-recent rows from the download history. */
    val recentDownloads: StateFlow<List<HistoryEntry>> = graph.downloadHistory
        .observeRecent(limit = 4)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Unified, time-ordered list of the last 4 activity items across
     * recent jobs and recent downloads.
     */
    val recentActivity: StateFlow<List<RecentActivityItem>> = combine(
        recentJobs, recentDownloads,
    ) { j, d ->
        (j.map { RecentActivityItem.Job(it) } +
         d.map { RecentActivityItem.Download(it) })
            .sortedByDescending { it.timestampMs }
            .take(4)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Reports an ad to the backend, then drops it from the in-memory cache. */
    fun reportAd(adId: Long): Job =
        viewModelScope.launch {
            // The analytics event fires before the backend call, so a report is logged even if the
            // network step throws and the ad stays in the list.
            graph.analytics.adReported("cad_$adId")
            val installId = graph.settings.installId()
            graph.supabase.reportAdAbuse(adId, installId)
            // The ad is removed from the cache only after reportAdAbuse returns; a thrown call
            // leaves it visible, and filtering by id drops every duplicate with that id.
            graph.communityAds.update { list -> list.filter { it.id != adId } }
        }

    /**
     * These calls run in viewModelScope, so a cancel, pause or resume still in flight is cancelled
     * when the view model is cleared; the returned Job lets callers wait for it.
     */
    fun cancelJob(jobId: Long): Job = viewModelScope.launch { jobs.cancelJob(jobId) }
    fun pauseJob(jobId: Long): Job = viewModelScope.launch { jobs.pauseJob(jobId) }
    fun resumeJob(jobId: Long): Job = viewModelScope.launch { jobs.resumeJob(jobId) }

    /** Stop a notification-visible background task. */
    fun cancelBackground(notifId: Int) {
        // Tasks are addressed by notification id, so the id must be the one carried by an entry in
        // backgroundTasks.
        graph.cancelBackground(notifId)
    }
}
