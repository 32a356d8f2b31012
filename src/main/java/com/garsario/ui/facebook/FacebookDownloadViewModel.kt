/*
 * Queues a video or audio download for a pasted link by handing it to the shared download
 * repository, then reports the outcome through a callback.
 */
package com.garsario.ui.facebook

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garsario.AppGraph
import com.garsario.GarsaRioApp
import com.garsario.core.model.YoutubeQuality
import com.garsario.data.repo.YoutubeRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * ViewModel لتحميل فيديوهات فيسبوك.
 *
 * نُعيد استخدام مستودع تحميل يوتيوب: الرابط يُمرَّر مباشرة في `directUrl`.
 */
class FacebookDownloadViewModel(app: Application) : AndroidViewModel(app) {
    private val graph = (app as GarsaRioApp).graph

    fun download(url: String, isAudio: Boolean, onDone: (success: Boolean) -> Unit) {
        val trimmed = url.trim()
        // Blank or whitespace-only input fails at once through onDone(false), without launching a
        // coroutine.
        if (trimmed.isBlank()) { onDone(false); return }
        viewModelScope.launch {
            // Each download gets a fresh notification id before the request is built.
            val notifId = com.garsario.work.Notifications.freshDownloadNotifId()
            // Empty first argument; the link travels only in directUrl, and the quality code picks
            // audio or 360.
            val quality = YoutubeQuality(
                "",
                directUrl = trimmed,
                qualityCode = if (isAudio) "audio" else "360",
            )
            // The title adds the current time in milliseconds, and the speed cap is the first
            // value read from the settings flow.
            graph.youtubeRepo.enqueueDownload(
                quality = quality,
                title = "فيديو فيسبوك ${System.currentTimeMillis()}",
                subFolder = null,
                isAudio = isAudio,
                bitrateKbps = 0,
                speed = 1f,
                silenceMode = "DISABLED",
                notificationId = notifId,
                maxDownloadSpeedKbps = graph.settings.downloadSpeedKbps.first(),
            )
            // Runs inside the coroutine after enqueueDownload returns; if reading settings or
            // enqueueing throws, onDone is never called.
            onDone(true)
        }
    }
}
