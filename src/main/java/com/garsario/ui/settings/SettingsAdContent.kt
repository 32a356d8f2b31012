/*
 * Shows one user ad as a settings row with its title, a type and status line, and two icon
 * buttons. The power button asks the view model to toggle the ad's active state. The delete button
 * only stores the ad in the caller's pendingDeleteAd state. When stats are supplied, a divider and
 * three counters follow below.
 */
package com.garsario.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.PowerSettingsNew
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garsario.core.model.AdStats
import com.garsario.core.model.UserAd
import com.garsario.ui.theme.AppSpacing

/**
 * As an extension on ColumnScope, this can only be called inside a Column's content. The caller
 * owns pendingDeleteAd and reads it to act on a delete request.
 */
@Composable
internal fun ColumnScope.Content(
    stats: AdStats?,
    vm: SettingsViewModel,
    ad: UserAd,
    pendingDeleteAd: MutableState<UserAd?>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.xxs + 2.dp)) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.xs),
        ) {
            // weight(1f) gives the text column the space left over by the two fixed-size buttons,
            // so a long title is cut off by maxLines rather than pushing the buttons away.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    ad.title,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                )
                // The same active flag picks both the "active" or "suspended (reported)" label and
                // the primary or secondary colour below. Any displayMode other than exactly
                // "fullscreen" shows as a banner.
                val statusText = if (ad.active) "نشط ✓" else "موقوف (تم الإبلاغ) ⚠"
                val typeLabel = if (ad.displayMode == "fullscreen") "ملء الشاشة" else "بانر"
                Text(
                    "$typeLabel · $statusText",
                    style = MaterialTheme.typography.labelSmall,
                    color = if (ad.active) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.secondary
                    },
                )
            }
            // Keying on vm and ad builds a new lambda when either changes, so a click acts on the
            // ad now shown.
            IconButton(onClick = remember(vm, ad) { { vm.toggleAdActive(ad) } }) {
                Icon(Icons.Outlined.PowerSettingsNew, null, modifier = Modifier.size(18.dp))
            }
            // Deletion is only requested here; the pending ad is confirmed elsewhere
            IconButton(onClick = remember(ad) { { pendingDeleteAd.value = ad } }) {
                Icon(Icons.Outlined.Delete, null, modifier = Modifier.size(18.dp))
            }
        }
        // إحصائيات الإعلان
        stats?.let {
            HorizontalDivider()
            Row(
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.md),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AdStatChip("ظهور", it.shown, "👁")
                AdStatChip("مشاهدة", it.viewed, "✅")
                AdStatChip("نقر", it.clicks, "🔗")
            }
        }
    }
}
