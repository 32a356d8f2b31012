package com.garsario.ui.promo

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garsario.AppGraph
import com.garsario.GarsaRioApp
import com.garsario.core.model.UserAd
import com.garsario.data.repo.extractYoutubeVideoId
import kotlinx.coroutines.flow.first

/** A slide that plays as a video (an uploaded mp4/webm or a YouTube link) rather than an image. */
internal fun isVideoSlide(url: String): Boolean =
    url.substringBefore('?').lowercase().let { it.endsWith(".mp4") || it.endsWith(".webm") } || extractYoutubeVideoId(url) != null

/** The stored ad counters: jobs started, jobs done, the two counts at the last show, the user's frequency multiplier. */
private suspend fun storedCounters(graph: AppGraph) = graph.settings.run {
    listOf(adOpCount, adDoneCount, adLastShown, adLastShownEnd, adFrequencyMultiplier).map { it.first() }
}

/** A community ad shown full screen, as a creative of one slide (its video, else its image). */
private fun UserAd.toCreative() = AdCreative("cad_$id", title, linkUrl,
    listOf(videoUrl, imageUrl).filter { it.isNotBlank() }.take(1).map { AdSlide(it, 0) })

/**
 * The ad layer over the app's screens: when the remote config enables ads, shows the plan's creatives and the
 * full-screen community ads, one at a time in rotation, at the triggers the admin's plan names: the app's open,
 * a job's start or end (every N jobs, the admin's frequency times the user's multiplier) and the return to the
 * app (ON_START after ON_STOP).
 */
@Composable
fun PromoLayer(vm: PromoViewModel = viewModel()) {
    val context = LocalContext.current
    val graph = remember { (context.applicationContext as GarsaRioApp).graph }
    val config by vm.config.collectAsState()
    val community by vm.communityAds.collectAsState()
    val reported by vm.reportedAdIds.collectAsState()
    val opCount by vm.adOpCount.collectAsState()
    val doneCount by vm.adDoneCount.collectAsState()
    val lastShown by vm.adLastShown.collectAsState()
    val lastShownEnd by vm.adLastShownEnd.collectAsState()
    val rotation by vm.adRotation.collectAsState()

    val plan = remember(config.adConfig, config.adImageUrl) { parseAdPlan(config.adConfig.ifBlank { config.adImageUrl }) }
    val creatives = (plan.creatives + community.filter { it.displayMode == "fullscreen" }.map { it.toCreative() })
        .filter { it.slides.isNotEmpty() && it.id !in reported }
    val frequency = config.adFrequency.coerceAtLeast(1)
    var showing by remember { mutableStateOf<AdCreative?>(null) }
    var openShown by rememberSaveable { mutableStateOf(false) }

    val show by rememberUpdatedState { start: Int, end: Int ->
        if (showing == null && config.adEnabled && creatives.isNotEmpty()) {
            val ad = creatives[rotation.mod(creatives.size)]
            showing = ad
            vm.logAdShown(ad.id)
            vm.bumpAdRotation()
            vm.markShown(start, end)
        }
    }

    LaunchedEffect(config.adEnabled, plan, creatives.isNotEmpty()) {
        if (plan.onOpen && !openShown && config.adEnabled && creatives.isNotEmpty()) {
            val (op, done) = storedCounters(graph)
            openShown = true
            show(op, done)
        }
    }
    // A change of a counter sets off the check; the compared values are the stored ones, read once all have loaded.
    LaunchedEffect(opCount, lastShown, plan.onStart) {
        val (op, done, last, _, multiplier) = storedCounters(graph)
        if (plan.onStart && op - last >= frequency * multiplier) show(op, done)
    }
    LaunchedEffect(doneCount, lastShownEnd, plan.onEnd) {
        val (op, done, _, lastEnd, multiplier) = storedCounters(graph)
        if (plan.onEnd && done - lastEnd.coerceAtLeast(0) >= frequency * multiplier) show(op, done)
    }
    val onReturn by rememberUpdatedState(plan.onReturn)
    val owner = LocalLifecycleOwner.current
    DisposableEffect(owner) {
        var stopped = false
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) stopped = true
            if (event == Lifecycle.Event.ON_START && stopped) {
                stopped = false
                if (onReturn) show(opCount, doneCount)
            }
        }
        owner.lifecycle.addObserver(observer)
        PromoLayerObserverDisposable(owner, observer)
    }
    // Warms the first bytes of each video slide, so an ad starts playing at once.
    LaunchedEffect(creatives.map { it.id }) {
        creatives.flatMap { it.slides }.map { it.url }.filter(::isVideoSlide).forEach { url ->
            runCatching {
                if (extractYoutubeVideoId(url) != null) prefetchAdVideoFromUrl(url, graph, context) else prefetchAdMedia(graph, url)
            }
        }
    }

    showing?.let { ad ->
        AdOverlay(
            ad = ad,
            showName = plan.showName,
            defaultSeconds = config.adSeconds,
            fullscreen = config.adFullscreen,
            onViewed = { vm.logAdViewed(ad.id) },
            onClick = { vm.logAdClicked(ad.id) },
            onReport = { vm.logAdReport(ad.id); showing = null },
            onClose = { showing = null },
        )
    }
}
