/*
 * Renders a compact list of match outcomes under a divider, with one row per entry in a folder
 * match result. Each row shows the entry's index, an icon tinted by how the entry was matched, and
 * its title on a single line. For each entry, a when over the match type picks the icon, tint and
 * accessibility label.
 */
package com.garsario.ui.youtube

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garsario.data.repo.PlaylistMatcher

/**
 * صفوف حالة المطابقة لكل عنصر.
 */
@Composable
internal fun AnimatedVisibilityScope.FolderMatchTrackRows(
    matchResult: PlaylistMatcher.FolderMatchResult,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The divider is drawn once, before the loop, so an empty matches list still shows it with
        // no rows below.
        HorizontalDivider()
        // Rows keep the order of matchResult.matches, and nothing is sorted or filtered here.
        for (m in matchResult.matches) {
            // This local holder bundles the three per-type visuals, so the row below reads them
            // from one value.
            data class TypeInfo(val icon: ImageVector, val color: Color, val label: String)
            // This when has no else branch, so it compiles only while it covers every MatchType,
            // and a new type needs its own branch here.
            val info = when (m.matchType) {
                PlaylistMatcher.MatchType.VIDEO_ID -> TypeInfo(Icons.Filled.CheckCircle, Color(0xFF2E7D32), "مؤك\u064e\u0651د")
                PlaylistMatcher.MatchType.NUMBER_DUR -> TypeInfo(Icons.Filled.CheckCircle, Color(0xFF4CAF50), "رقم+مدة")
                PlaylistMatcher.MatchType.NUMBER_ONLY -> TypeInfo(Icons.Filled.CheckCircle, Color(0xFF66BB6A), "رقم")
                PlaylistMatcher.MatchType.DURATION -> TypeInfo(Icons.Filled.CheckCircle, Color(0xFFFFA000), "مدة")
                PlaylistMatcher.MatchType.TITLE -> TypeInfo(Icons.Filled.CheckCircle, Color(0xFF29B6F6), "عنوان")
                /**
                 * MISSING is the only case with the Cancel icon and a theme color. The matched
                 * types use CheckCircle with fixed colors.
                 */
                PlaylistMatcher.MatchType.MISSING -> TypeInfo(Icons.Filled.Cancel, MaterialTheme.colorScheme.error, "ناقص")
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 2.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The fixed 28dp width keeps icons aligned whatever the digit count, so index 7
                // shows as "7." in the same column as "12.".
                Text(
                    String.format("%d.", m.index),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.width(28.dp),
                )
                // The type label doubles as the icon's contentDescription, so screen readers
                // announce how the entry matched.
                Icon(info.icon, contentDescription = info.label,
                    modifier = Modifier.size(14.dp), tint = info.color)
                Spacer(Modifier.width(6.dp))
                // weight(1f) gives the title all width left after the index, icon and spacer, and
                // long titles end in an ellipsis on one line.
                Text(
                    m.item.title,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}
