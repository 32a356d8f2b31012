package com.garsario.ui.promo

import android.view.Surface
import androidx.compose.foundation.SurfaceCoroutineScope
import androidx.media3.exoplayer.ExoPlayer

/**
 * Bind [surface] to [player] and clear it when Compose destroys the surface.
 */
internal suspend fun SurfaceCoroutineScope.attachVideoSurface(player: ExoPlayer, surface: Surface) {
    // Binds the surface first, so frames render as soon as it exists.
    player.setVideoSurface(surface)
    // Clears the surface when Compose destroys it, so the player never renders to it afterwards.
    surface.onDestroyed { player.clearVideoSurface() }
}
