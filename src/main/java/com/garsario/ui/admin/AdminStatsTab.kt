/*
 * Renders the admin ad-statistics screen from the view model's `stats` and `isLoading` flows and
 * writes nothing back. While `stats` is null it shows either a loader or an empty-data message.
 * Once stats exist, a grid of total tiles is followed by four tables: per ad, by country, by
 * device and by operation. `StatGrid` lays out `StatTile`s two per row, and `StatTable` draws a
 * header row, a divider and at most 15 equal-width data rows.
 */
package com.garsario.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garsario.core.model.AdminDashboardStats
import com.garsario.ui.components.AppCard
import com.garsario.ui.components.LoadingView
import com.garsario.ui.theme.AppSpacing

/** إحصائيات وتحليلات الإعلانات (إجمالي + لكل إعلان + حسب الدولة/الجهاز). */
@Composable
fun AdminStatsTab(vm: AdminAdsViewModel) {
    // `collectAsState` makes this composable recompose whenever either flow emits, so the screen
    // follows the view model without manual refresh.
    val s by vm.stats.collectAsState()
    val loading by vm.isLoading.collectAsState()
    // Copying the delegated value into a plain local lets the null check below smart-cast `stats`
    // to non-null, which a `by`-delegated property does not allow.
    val stats = s

    if (stats == null) {
        // The loading flag matters only while no stats exist. Once stats have arrived, a later
        // reload keeps showing the old numbers rather than the loader.
        if (loading) LoadingView(message = "جاري تحميل الإحصائيات…", fullScreen = false) else Text(
            "لا توجد بيانات بعد", color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodyMedium,
        )
        return
    }

    Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.md)) {
        // Totals
        StatGrid(stats)

        // Per-ad table
        AppCard {
            Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
                Text("تحليلات الإعلانات", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                // Only the per-ad table gets its own empty message. The other tables rely on
                // `StatTable`'s generic one.
                if (stats.perAd.isEmpty()) {
                    Text("لا توجد بيانات إعلانات بعد", color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodySmall)
                } else {
                    // CTR is whole-percent integer division, so it truncates: 3 clicks out of 7
                    // shown gives 300 / 7 = 42%. With zero shown it is reported as 0% instead of
                    // dividing by zero.
                    StatTable(
                        headers = listOf("الإعلان", "ظهور", "مشاهدات", "ضغطات", "CTR"),
                        rows = stats.perAd.map { r ->
                            val ctr = if (r.shown > 0) (r.clicked * 100 / r.shown) else 0
                            listOf(r.adId, r.shown.toString(), r.viewed.toString(), r.clicked.toString(), "$ctr%")
                        },
                    )
                }
            }
        }

        // By country
        AppCard {
            Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
                Text("حسب الدولة", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                // Each entry is a pair: `first` is the label and `second` is the count.
                StatTable(
                    headers = listOf("الدولة", "العدد"),
                    rows = stats.byCountry.map { listOf(it.first, it.second.toString()) },
                )
            }
        }

        // By device
        AppCard {
            Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
                Text("حسب الجهاز", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                StatTable(
                    headers = listOf("الجهاز", "العدد"),
                    rows = stats.byDevice.map { listOf(it.first, it.second.toString()) },
                )
            }
        }

        // By op type
        AppCard {
            Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
                Text("حسب العملية", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                StatTable(
                    headers = listOf("العملية", "العدد"),
                    rows = stats.byOp.map { listOf(it.first, it.second.toString()) },
                )
            }
        }
    }
}

@Composable
private fun StatGrid(s: AdminDashboardStats) {
    // The seven totals are chunked into pairs, giving four rows; the last row holds a single tile.
    val items = listOf(
        "التنصيبات" to s.installs, "مرات الفتح" to s.opens,
        "العمليات" to s.ops, "نشطة 7 أيام" to s.active7d,
        "ظهور الإعلانات" to s.adShown, "مشاهدات الإعلانات" to s.adViewed,
        "ضغطات الإعلانات" to s.adClicked,
    )
    Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.xs)) {
        items.chunked(2).forEach { pair ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(AppSpacing.xs), verticalAlignment = Alignment.Top) {
                // Destructuring each `Pair` gives the label and value; equal weights split the row
                // width between the tiles.
                pair.forEach { (label, value) ->
                    StatTile(label, value, Modifier.weight(1f))
                }
                // The spacer takes the missing tile's weight, so the lone last tile stays half
                // width like the others instead of stretching across the row.
                if (pair.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun StatTile(label: String, value: Int, modifier: Modifier = Modifier) {
    AppCard(modifier = modifier) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
            // The raw integer is shown without grouping or abbreviation.
            Text(value.toString(), color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineSmall)
            Text(label, color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.labelSmall)
        }
    }
}

@Composable
private fun StatTable(headers: List<String>, rows: List<List<String>>) {
    Column(verticalArrangement = Arrangement.Top) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // Every header and every cell uses `weight(1f)`, so columns line up only when each row
            // has as many cells as there are headers.
            headers.forEach { h ->
                Text(h, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.outline,
                    fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
            }
        }
        HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
        // The header and divider still render above this message, so an empty table keeps its
        // column titles.
        if (rows.isEmpty()) {
            Text("لا توجد بيانات", color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodySmall)
        }
        // Only the first 15 rows, in list order, are drawn. Further rows are dropped without any
        // indicator.
        rows.take(15).forEach { row ->
            Row(Modifier.fillMaxWidth().padding(vertical = 3.dp),
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                row.forEach { cell ->
                    Text(cell, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
