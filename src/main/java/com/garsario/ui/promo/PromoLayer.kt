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
import com.garsario.GarsaRioApp
import com.garsario.core.model.UserAd
import com.garsario.data.repo.extractYoutubeVideoId
import kotlinx.coroutines.delay

/** A slide that plays as a video (an uploaded mp4/webm or a YouTube link) rather than an image. */
internal fun isVideoSlide(url: String): Boolean =
    url.substringBefore('?').lowercase().let { it.endsWith(".mp4") || it.endsWith(".webm") } || extractYoutubeVideoId(url) != null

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
    val multiplier by vm.adFrequencyMultiplier.collectAsState()

    val plan = remember(config.adConfig, config.adImageUrl) { parseAdPlan(config.adConfig.ifBlank { config.adImageUrl }) }
    val creatives = (plan.creatives + community.filter { it.displayMode == "fullscreen" }.map { it.toCreative() })
        .filter { it.slides.isNotEmpty() && it.id !in reported }
    val every = config.adFrequency.coerceAtLeast(1) * multiplier
    var showing by remember { mutableStateOf<AdCreative?>(null) }
    var openShown by rememberSaveable { mutableStateOf(false) }

    val show by rememberUpdatedState {
        if (showing == null && config.adEnabled && creatives.isNotEmpty()) {
            val ad = creatives[rotation.mod(creatives.size)]
            showing = ad
            vm.logAdShown(ad.id)
            vm.bumpAdRotation()
            vm.markShown(opCount, doneCount)
        }
    }

    LaunchedEffect(config.adEnabled, plan, creatives.isNotEmpty()) {
        if (plan.onOpen && !openShown && config.adEnabled && creatives.isNotEmpty()) {
            openShown = true
            show()
        }
    }
    // The counters come from separate stored flows; a short wait lets them all arrive before they are compared.
    LaunchedEffect(opCount, lastShown, plan.onStart) {
        delay(300)
        if (plan.onStart && opCount - lastShown >= every) show()
    }
    LaunchedEffect(doneCount, lastShownEnd, plan.onEnd) {
        delay(300)
        if (plan.onEnd && doneCount - lastShownEnd.coerceAtLeast(0) >= every) show()
    }
    val onReturn by rememberUpdatedState(plan.onReturn)
    val owner = LocalLifecycleOwner.current
    DisposableEffect(owner) {
        var stopped = false
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) stopped = true
            if (event == Lifecycle.Event.ON_START && stopped) {
                stopped = false
                if (onReturn) show()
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
