package com.garsario.ui.player

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import com.garsario.ui.theme.AppElevation
import com.garsario.ui.theme.AppSpacing

/**
 * Player strip above the bottom bar; shows nothing while nothing is loaded. Tapping the title
 * opens [FullPlayerSheet].
 */
@Composable
fun MiniPlayerBar(vm: PlayerViewModel) {
    val state by vm.state.collectAsState()
    var showSheet by remember { mutableStateOf(false) }
    if (!state.hasMedia) return
    Surface(tonalElevation = AppElevation.high, modifier = Modifier.fillMaxWidth()) {
        Column {
            if (state.durationMs > 0L) {
                LinearProgressIndicator(
                    progress = { (state.positionMs.toFloat() / state.durationMs).coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            Row(Modifier.padding(horizontal = AppSpacing.xs), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    state.title.ifBlank { "جارٍ التشغيل…" },
                    modifier = Modifier.weight(1f).clickable { showSheet = true }.padding(AppSpacing.xs),
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (state.queueSize > 1) {
                    IconButton(onClick = { vm.previous() }, enabled = state.hasPrevious) { Icon(Icons.Filled.SkipPrevious, "سابق") }
                }
                IconButton(onClick = { vm.togglePlayPause() }) {
                    Icon(
                        if (state.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                        if (state.isPlaying) "إيقاف مؤقت" else "تشغيل",
                    )
                }
                if (state.queueSize > 1) {
                    IconButton(onClick = { vm.next() }, enabled = state.hasNext) { Icon(Icons.Filled.SkipNext, "التالي") }
                }
                IconButton(onClick = { vm.stop() }) { Icon(Icons.Filled.Close, "إغلاق واخفاء المشغل") }
            }
        }
    }
    if (showSheet) FullPlayerSheet(vm, onDismiss = { showSheet = false })
}
