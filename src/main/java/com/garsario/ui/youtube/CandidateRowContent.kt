/*
 * Renders one video candidate as a row: a small cropped thumbnail loaded asynchronously, then a
 * column with the title and a line of duration details. Whether the duration matches is decided by
 * the caller and passed in as durationClose. This composable only restyles on that flag: the
 * duration turns primary-coloured and bold, and a check-marked label is added.
 */
package com.garsario.ui.youtube

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

@Composable
internal fun CandidateRowContent(candidate: DownloadHistoryViewModel.VideoCandidate, durationClose: Boolean) {
    Row(
        modifier              = Modifier.padding(10.dp),
        verticalAlignment     = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The thumbnail is cropped to a fixed 64×40 dp box. Its null contentDescription makes
        // accessibility services skip it.
        AsyncImage(
            model           = candidate.thumbnailUrl,
            contentScale    = ContentScale.Crop,
            modifier        = Modifier.size(64.dp, 40.dp).clip(MaterialTheme.shapes.small),
            contentDescription = null
        )
        // weight(1f) gives the column whatever width is left after the 64 dp image and the 10 dp
        // gap. A long title therefore ellipsizes after two lines instead of widening the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text     = candidate.title,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style    = MaterialTheme.typography.bodySmall
            )
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // A blank duration string is not drawn at all.
                if (candidate.durationStr.isNotBlank()) {
                    Text(
                        text       = candidate.durationStr,
                        color      = if (durationClose) MaterialTheme.colorScheme.primary
                                     else MaterialTheme.colorScheme.outline,
                        fontWeight = if (durationClose) FontWeight.Bold else FontWeight.Normal,
                        style      = MaterialTheme.typography.labelSmall
                    )
                }
                // This check is separate from the blank check above. When durationClose is true,
                // the match label still appears even if no duration text is shown.
                if (durationClose) {
                    Text(
                        text       = "✓ مدة مطابقة",
                        color      = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.Bold,
                        style      = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }
    }
}
