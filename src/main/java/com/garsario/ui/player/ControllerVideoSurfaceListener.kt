package com.garsario.ui.player

import androidx.compose.runtime.MutableFloatState
import androidx.media3.common.Player
import androidx.media3.common.VideoSize

/**
 * Forwards [Player.Listener.onVideoSizeChanged] to a [MutableFloatState]
 * so the [ControllerVideoSurface] composable picks up the real aspect
 * ratio, taking the pixel aspect ratio into account.
 */
internal class ControllerVideoSurfaceListener(
    private val aspect: MutableFloatState,
) : Player.Listener {
    override fun onVideoSizeChanged(videoSize: VideoSize) {
        // Zero-sized reports are ignored, so the previous ratio stays and no division by zero
        // occurs.
        if (videoSize.width > 0 && videoSize.height > 0) {
            // A non-positive pixel ratio is treated as square pixels.
            val pixelAspect = if (videoSize.pixelWidthHeightRatio > 0f) {
                videoSize.pixelWidthHeightRatio
            } else {
                1f
            }
            // Display ratio is width × pixel ratio / height. For example, 720×576 with pixel ratio
            // 1.4222 gives about 1.78.
            aspect.floatValue = videoSize.width * pixelAspect / videoSize.height
        }
    }
}
