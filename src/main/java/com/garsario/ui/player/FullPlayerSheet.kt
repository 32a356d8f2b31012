/*
 * Shows the state of a PlayerViewModel in a full-height modal bottom sheet: a video surface or an
 * audio placeholder, the title, the queue position, a seek bar with time labels, and the transport
 * buttons. Data comes in only through vm.state, collected as Compose state, and every user action
 * goes back out as a call on vm. The seek bar keeps its own drag state, which overrides the
 * reported position until the drag ends and the seek is sent. ControllerVideoSurface attaches a
 * TextureView to the controller and resizes itself through ControllerVideoSurfaceListener, and
 * formatMs turns the millisecond values into clock text.
 */
package com.garsario.ui.player

import android.view.TextureView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AudioFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.Player
import androidx.compose.runtime.collectAsState

@Composable
fun FullPlayerSheet(vm: PlayerViewModel, onDismiss: () -> Unit) {
    // Each new state emission recomposes the sheet, and every read below uses that one snapshot.
    val state by vm.state.collectAsState()
    // Skipping the partially expanded state makes the sheet open straight to full height, with no
    // half-open stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // A swipe-down or a scrim tap only calls onDismiss and leaves playback running, unlike the
    // close button further down.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 24.dp).padding(bottom = 36.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Video surface or audio icon
            if (state.isAudio) {
                // The placeholder has a fixed 160dp height, so the layout doesn't collapse when
                // there is no video to size it.
                Box(
                    modifier = Modifier.fillMaxWidth().height(160.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Filled.AudioFile,
                        null,
                        Modifier.size(96.dp),
                        tint = MaterialTheme.colorScheme.primary.copy(alpha = 0.3f),
                    )
                }
            } else {
                // Render the video through a TextureView attached to the
                // controller; the controller is fetched again whenever the
                // connection state changes.
                val ctrlForSurface = remember(state.isConnected) { vm.controller() }
                // When controller() returns null, no surface is drawn. Because the remember is
                // keyed on isConnected, a later connection change fetches the controller again and
                // can show the surface.
                if (ctrlForSurface != null) {
                    ControllerVideoSurface(
                        controller = ctrlForSurface,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }

            // Title
            val displayTitle = state.title.ifBlank { "جارٍ التشغيل…" }
            // A blank title falls back to the placeholder text. Long titles are cut to two lines
            // and end in an ellipsis.
            Text(
                displayTitle,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            // Queue position indicator
            if (state.queueSize > 1) {
                // queueIndex is shown plus one, so index 0 in a queue of 3 reads as position 1 of
                // 3.
                Text(
                    "${state.queueIndex + 1} من ${state.queueSize}",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.outline,
                )
            }

            // Seek bar. While `isSeeking` is set the bar shows the dragged
            // value instead of the playback position, so it doesn't snap back
            // mid-drag.
            val isSeeking = remember { mutableStateOf(false) }
            // Neither value has a remember key, so both survive recomposition and are lost only
            // when this part of the sheet leaves composition.
            val seekValue = remember { mutableFloatStateOf(0f) }
            // Plain fraction [0..1] for Slider.
            val liveFraction = if (isSeeking.value) {
                // Outside a drag, the fraction is position over duration, for example 30000 /
                // 120000 = 0.25. An unknown duration gives 0.
                seekValue.floatValue
            } else if (state.durationMs > 0L) {
                (state.positionMs.toFloat() / state.durationMs.toFloat())
            } else 0f
            // With no positive duration the slider is disabled, so a drag can't produce a seek
            // target multiplied by zero.
            val hasDuration = state.durationMs > 0L
            // The slider uses its default 0..1 range. When the drag ends, the fraction is scaled
            // back to milliseconds: 0.5 of 120000 sends seekTo(60000). isSeeking is cleared only
            // after that call, so the bar then follows the reported position again.
            Slider(
                value = liveFraction,
                onValueChange = {
                    isSeeking.value = true
                    seekValue.floatValue = it
                },
                onValueChangeFinished = {
                    val target = (seekValue.floatValue * state.durationMs).toLong()
                    vm.seekTo(target)
                    isSeeking.value = false
                },
                enabled = hasDuration,
                modifier = Modifier.fillMaxWidth(),
            )
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // During a drag the left label follows the thumb instead of playback, for example
                // 0.25 × 120000 = 30000 ms, shown as "0:30".
                val displayPositionMs = if (isSeeking.value) {
                    (seekValue.floatValue * state.durationMs).toLong()
                } else state.positionMs
                Text(
                    formatMs(displayPositionMs),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.outline,
                )
                // A zero or unknown duration is shown as "0:00" by formatMs.
                Text(
                    formatMs(state.durationMs),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.outline,
                )
            }

            // Controls row. Previous/Next are shown only when the queue has
            // more than one item.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Previous — enabled only when the state reports a previous item.
                if (state.queueSize > 1) {
                    // This button is rendered only for queues longer than one item, and it is
                    // greyed out when hasPrevious is false.
                    IconButton(onClick = { vm.previous() }, Modifier.size(40.dp), enabled = state.hasPrevious) {
                        Icon(Icons.Filled.SkipPrevious, "سابق", Modifier.size(40.dp))
                    }
                }
                IconButton(onClick = { vm.rewind() }, Modifier.size(48.dp)) {
                    Icon(Icons.Filled.FastRewind, "إرجاع 15 ثانية", Modifier.size(32.dp))
                }
                // Both the icon and its content description switch on isPlaying, so the button
                // shows the action a tap will take.
                IconButton(onClick = { vm.togglePlayPause() }, Modifier.size(64.dp)) {
                    Icon(
                        if (state.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                        contentDescription = if (state.isPlaying) "إيقاف مؤقت" else "تشغيل",
                        Modifier.size(40.dp),
                        tint = MaterialTheme.colorScheme.primary,
                    )
                }
                IconButton(onClick = { vm.fastForward() }, Modifier.size(48.dp)) {
                    Icon(Icons.Filled.FastForward, "تقديم 30 ثانية", Modifier.size(32.dp))
                }
                // Next — enabled only when the state reports a next item.
                if (state.queueSize > 1) {
                    // Like the previous button, it appears only for queues longer than one item,
                    // and hasNext sets whether it is enabled.
                    IconButton(onClick = { vm.next() }, Modifier.size(40.dp), enabled = state.hasNext) {
                        Icon(Icons.Filled.SkipNext, "التالي", Modifier.size(40.dp))
                    }
                }
                Spacer(Modifier.weight(1f))
                // Stop playback and close the sheet.
                IconButton(
                    onClick = { vm.stop(); onDismiss() },
                    Modifier.size(40.dp),
                ) {
                    // The click calls vm.stop() and then onDismiss, so this exit ends playback,
                    // unlike a swipe dismissal.
                    Icon(Icons.Filled.Close, "إغلاق واخفاء المشغل", Modifier.size(28.dp))
                }
            }
        }
    }
}

/**
 * Renders the [Player] through a freshly-created [TextureView]. A
 * [Player.Listener] forwards [Player.Listener.onVideoSizeChanged] to a
 * [MutableFloatState] that feeds the `.aspectRatio()` modifier; the initial
 * value is 16:9 until the real video size is reported.
 *
 * On dispose the listener is removed and the TextureView is detached from
 * the Player.
 */
@Composable
private fun ControllerVideoSurface(
    controller: Player,
    modifier: Modifier = Modifier,
) {
    // Start at 16:9 until the player reports the real video size.
    val aspect = remember(controller) { mutableFloatStateOf(16f / 9f) }
    // This holds the view the factory created, so onDispose detaches that same view from the
    // controller.
    val textureState = remember(controller) { mutableStateOf<TextureView?>(null) }
    // The effect is keyed on controller. When the controller changes, the old one loses its
    // listener and texture view before the new listener is added.
    DisposableEffect(controller) {
        // The listener writes aspect, and reading aspect in the modifier below recomposes the view
        // at the new ratio. For example, 720x576 with a pixel ratio of 1.42 gives 720 × 1.42 / 576
        // ≈ 1.775. Reports with a zero width or height leave the previous ratio in place.
        val listener = ControllerVideoSurfaceListener(aspect)
        controller.addListener(listener)
        onDispose {
            controller.removeListener(listener)
            // The texture view is cleared only if the factory ran and stored a view. Otherwise
            // only the listener is removed.
            textureState.value?.let { controller.clearVideoTextureView(it) }
        }
    }
    AndroidView(
        factory = { ctx ->
            TextureView(ctx).also { tv ->
                textureState.value = tv
                // The view is attached as soon as it is created, inside the factory, which is why
                // the view is recorded in textureState just before.
                controller.setVideoTextureView(tv)
            }
        },
        modifier = modifier.aspectRatio(aspect.floatValue.toFloat()),
    )
}

/**
 * The value is cut down to whole seconds. For example, 3725000 ms is 3725 s, giving h=1, m=2, s=5
 * and "1:02:05", while 65000 ms gives "1:05".
 */
private fun formatMs(ms: Long): String {
    // Zero and negative values both show as "0:00".
    if (ms <= 0L) return "0:00"
    val totalSec = ms / 1000L
    val h = totalSec / 3600L
    val m = (totalSec % 3600L) / 60L
    val s = totalSec % 60L
    // The hours field appears only from one hour up. Minutes and seconds are padded to two digits
    // after a colon, but the leading field is not padded.
    return if (h > 0L) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}
