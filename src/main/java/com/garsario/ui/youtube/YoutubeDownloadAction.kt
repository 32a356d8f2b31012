/*
 * Binds one search item to the view model's download call, leaving callers to pass only the audio
 * flag and quality string.
 */
package com.garsario.ui.youtube

import com.garsario.core.model.YtSearchItem

internal class YoutubeDownloadAction(
    private val model: YoutubeBrowseViewModel,
    private val item: YtSearchItem,
) : Function2<Boolean, String, Unit> {
    override fun invoke(isAudio: Boolean, quality: String) {
        model.download(item, isAudio, quality)
    }
}
