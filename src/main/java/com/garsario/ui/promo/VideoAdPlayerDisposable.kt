package com.garsario.ui.promo

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/**
 * Releases the ad's own player when the effect leaves composition.
 */
class VideoAdPlayerDisposable(private val player: ExoPlayer) : DisposableEffectResult {

    /**
     * Releases this ad's own player, so it must not be reused after disposal.
     */
    override fun dispose() = player.release()
}
