/*
 * Draws the ad admin screen: a tab row over every AdminTab entry, a message line with a refresh
 * button, and the body of the chosen tab. All data comes from AdminAdsViewModel flows collected as
 * Compose state, and every button or chip calls a view-model action directly. The CONFIG and STATS
 * tabs render inside a scrolling Column. Every other tab renders as a single item in a LazyColumn,
 * built by one of the LazyListScope extensions below. refreshTab maps each tab to the loader that
 * reloads its data.
 */
package com.garsario.ui.admin

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garsario.R
import com.garsario.core.model.UserAd
import com.garsario.ui.components.AppCard
import com.garsario.ui.components.AppTextField
import com.garsario.ui.components.AppTopBar
import com.garsario.ui.components.PrimaryButton
import com.garsario.ui.theme.AppSpacing
import java.time.LocalDate
import java.time.ZoneOffset

/** The ad admin: the tabs of [AdminAdsViewModel], each on the service key typed in Settings. */
@Composable
fun AdminAdsScreen(onBack: () -> Unit) {
    val vm: AdminAdsViewModel = viewModel()
    val tab by vm.tab.collectAsState()
    val message by vm.message.collectAsState()
    val loading by vm.isLoading.collectAsState()
    // Runs once when the screen enters composition. It hands the current tab back to setTab, so
    // whatever setTab does on a selection also happens for the tab shown first.
    LaunchedEffect(Unit) { vm.setTab(vm.tab.value) }
    Scaffold(topBar = { AppTopBar(stringResource(R.string.admin_title), onBack) }) { pad ->
        Column(Modifier.fillMaxSize().padding(pad)) {
            // The selected index is the tab's ordinal because the tabs below are emitted in
            // AdminTab.entries order, so position and ordinal always match.
            ScrollableTabRow(selectedTabIndex = tab.ordinal) {
                AdminTab.entries.forEach { t -> Tab(selected = t == tab, onClick = { vm.setTab(t) }, text = { Text(t.label()) }) }
            }
            Row(Modifier.padding(horizontal = AppSpacing.md), verticalAlignment = Alignment.CenterVertically) {
                Text(message.orEmpty(), Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                // Clears the message before reloading the tab currently shown. The button stays
                // disabled while isLoading is true.
                TextButton({ vm.clearMessage(); vm.refreshTab(tab) }, enabled = !loading) { Text(stringResource(R.string.admin_refresh)) }
            }
            when (tab) {
                // These two tabs are plain composables rather than LazyListScope builders, so they
                // get a vertically scrolling Column instead of the LazyColumn.
                AdminTab.CONFIG, AdminTab.STATS -> Column(Modifier.verticalScroll(rememberScrollState()).padding(AppSpacing.md)) {
                    if (tab == AdminTab.CONFIG) AdminConfigTab(vm) else AdminStatsTab(vm)
                }
                else -> LazyColumn(contentPadding = PaddingValues(AppSpacing.md), verticalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
                    when (tab) {
                        AdminTab.SUGGESTIONS -> suggestions(vm)
                        AdminTab.BUG_REPORTS -> bugReports(vm)
                        AdminTab.APPS -> apps(vm)
                        else -> ads(vm, tab)
                    }
                }
            }
        }
    }
}

@Composable
private fun AdminTab.label(): String = stringResource(
    when (this) {
        AdminTab.ADS -> R.string.admin_tab_ads; AdminTab.PENDING -> R.string.admin_tab_pending
        AdminTab.REPORTED -> R.string.admin_tab_reported; AdminTab.SUGGESTIONS -> R.string.admin_tab_suggestions
        AdminTab.BUG_REPORTS -> R.string.admin_tab_bugs; AdminTab.APPS -> R.string.admin_tab_apps
        AdminTab.CONFIG -> R.string.admin_tab_config; AdminTab.STATS -> R.string.admin_tab_stats
    },
)

/** The refresh of the data [t] shows. */
private fun AdminAdsViewModel.refreshTab(t: AdminTab) = when (t) {
    // The three ad tabs filter the same vm.ads list, so one refresh serves all of them.
    AdminTab.ADS, AdminTab.PENDING, AdminTab.REPORTED -> refresh()
    AdminTab.SUGGESTIONS -> refreshSuggestions()
    AdminTab.BUG_REPORTS -> refreshBugReports()
    AdminTab.APPS -> refreshApps()
    AdminTab.CONFIG -> loadAppConfig()
    AdminTab.STATS -> loadStats()
}

/** The ads of [tab]: all, the ones waiting for approval, or the reported ones whose reports were not reviewed. */
private fun LazyListScope.ads(vm: AdminAdsViewModel, tab: AdminTab) = item {
    // The whole list sits in one lazy item, so every card is composed at once. scheduling holds
    // the ad whose schedule dialog is open, and null means no dialog.
    val all by vm.ads.collectAsState()
    val counts by vm.reportCounts.collectAsState()
    val scheduling = remember { mutableStateOf<UserAd?>(null) }
    val shown = when (tab) {
        // Shows every inactive ad, including any switched off with the toggle below.
        AdminTab.PENDING -> all.filter { !it.active }
        // Report counts are keyed by the ad id as a string, and a missing key counts as 0. For
        // example, with counts {"7": 2}, ad 7 is listed while reportsReviewed is false and drops
        // out once it is true, even though its count stays 2.
        AdminTab.REPORTED -> all.filter { (counts[it.id.toString()] ?: 0) > 0 && !it.reportsReviewed }
        else -> all
    }
    Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
        shown.forEach { ad ->
            AppCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(ad.title, fontWeight = FontWeight.Bold)
                        // Blank fields are dropped before joining, so an ad with only a display
                        // mode shows no stray separators.
                        Text(listOf(ad.displayMode, ad.linkUrl, ad.email).filter { it.isNotBlank() }.joinToString(" · "), style = MaterialTheme.typography.bodySmall)
                        val reports = counts[ad.id.toString()] ?: 0
                        if (reports > 0) Text(stringResource(R.string.admin_reports, reports), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                        // Shown only when a start value exists. When its conversion gives null,
                        // the raw value is printed instead. The end falls back to "…" when it is
                        // missing or does not convert.
                        ad.showStart?.let { s -> Text("${s.toEpochMillis()?.toShortDate() ?: s} → ${ad.showEnd?.toEpochMillis()?.toShortDate() ?: "…"}", style = MaterialTheme.typography.bodySmall) }
                    }
                    Switch(checked = ad.active, onCheckedChange = { vm.toggleActive(ad) })
                }
                Row(Modifier.horizontalScroll(rememberScrollState())) {
                    // The action buttons depend on the tab, while the delete button always follows
                    // them.
                    when (tab) {
                        AdminTab.PENDING -> {
                            TextButton({ vm.approveAd(ad) }) { Text(stringResource(R.string.admin_approve)) }
                            TextButton({ vm.rejectAd(ad) }) { Text(stringResource(R.string.admin_reject)) }
                        }
                        AdminTab.REPORTED -> TextButton({ vm.clearAdReports(ad) }) { Text(stringResource(R.string.admin_clear_reports)) }
                        else -> TextButton({ scheduling.value = ad }) { Text(stringResource(R.string.admin_schedule)) }
                    }
                    TextButton({ vm.deleteAd(ad) }) { Text(stringResource(R.string.settings_delete)) }
                }
            }
        }
    }
    // The dialog is composed after the cards. Its onDone resets scheduling to null, which closes
    // it.
    scheduling.value?.let { ad -> ScheduleDialog(ad, vm) { scheduling.value = null } }
}

/** Show window (dates in UTC), note, display mode and interval of one ad. */
@Composable
private fun ScheduleDialog(ad: UserAd, vm: AdminAdsViewModel, onDone: () -> Unit) {
    val start = remember { mutableStateOf(ad.showStart?.toEpochMillis()?.toShortDate().orEmpty()) }
    val end = remember { mutableStateOf(ad.showEnd?.toEpochMillis()?.toShortDate().orEmpty()) }
    val note = remember { mutableStateOf(ad.adminNote) }
    val mode = remember { mutableStateOf(ad.displayMode) }
    val interval = remember { mutableStateOf(ad.intervalMinutes?.toString().orEmpty()) }
    // Reads an ISO yyyy-MM-dd date as UTC midnight, so "2026-01-31" becomes 1769817600000. Blank
    // or malformed text gives null.
    fun millis(d: String) = runCatching { LocalDate.parse(d.trim()).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli() }.getOrNull()
    AlertDialog(
        onDismissRequest = onDone,
        title = { Text(ad.title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.xs)) {
                AppTextField(start.value, { start.value = it }, label = stringResource(R.string.admin_start), placeholder = "2026-01-31", singleLine = true, isLtr = true)
                AppTextField(end.value, { end.value = it }, label = stringResource(R.string.admin_end), placeholder = "2026-12-31", singleLine = true, isLtr = true)
                AppTextField(note.value, { note.value = it }, label = stringResource(R.string.admin_note))
                // Non-digits are stripped as the user types, so "15m" is stored as "15". On
                // confirm, an empty field, or one too long to fit an Int, becomes null.
                AppTextField(interval.value, { v -> interval.value = v.filter { it.isDigit() } }, label = stringResource(R.string.admin_interval), singleLine = true)
                Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.xs)) {
                    // Only these two modes are offered. If the ad's current mode is another value,
                    // no chip shows as selected, and mode keeps that value unless a chip is
                    // tapped.
                    listOf("banner", "fullscreen").forEach { m -> FilterChip(mode.value == m, { mode.value = m }, label = { Text(m) }) }
                }
            }
        },
        confirmButton = {
            TextButton({
                // Each date goes through millis, so any field that does not parse is sent as null.
                // The dialog then closes straight away, without waiting for the update.
                vm.updateSchedule(ad, millis(start.value), millis(end.value), note.value, mode.value, intervalMinutes = interval.value.toIntOrNull())
                onDone()
            }) { Text(stringResource(android.R.string.ok)) }
        },
        dismissButton = { TextButton(onDone) { Text(stringResource(android.R.string.cancel)) } },
    )
}

private fun LazyListScope.suggestions(vm: AdminAdsViewModel) = item {
    val list by vm.suggestions.collectAsState()
    Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
        list.forEach { s ->
            AppCard {
                Text(s.title, fontWeight = FontWeight.Bold)
                Text("${s.channelName} · ${s.upvotes} ▲", style = MaterialTheme.typography.bodySmall)
                Row(Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
                    // Unlike the ad dialog, this row also offers "none". Each tap calls the view
                    // model immediately, and the chip follows the list once it is updated.
                    listOf("none", "banner", "fullscreen").forEach { m ->
                        FilterChip(s.displayMode == m, { vm.setSuggestionDisplayMode(s, m) }, label = { Text(m) })
                    }
                    TextButton({ vm.deleteSuggestion(s) }) { Text(stringResource(R.string.settings_delete)) }
                }
            }
        }
    }
}

private fun LazyListScope.bugReports(vm: AdminAdsViewModel) = item {
    val list by vm.bugReports.collectAsState()
    val confirmAll = remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
        // Delete-all appears only when there are reports, and it opens a confirmation dialog
        // instead of deleting right away.
        if (list.isNotEmpty()) TextButton({ confirmAll.value = true }) { Text(stringResource(R.string.admin_delete_all)) }
        list.forEach { r ->
            AppCard {
                Text(r.description, fontWeight = FontWeight.Bold)
                // take(16) keeps the first 16 characters, which for an ISO timestamp is the date
                // plus hours and minutes. Shorter strings are shown whole.
                Text("${r.device} · ${r.appVersion} · ${r.createdAt.take(16)}", style = MaterialTheme.typography.bodySmall)
                if (r.screenshotBase64.isNotBlank()) {
                    // The decode is remembered per report id, so it does not repeat on every
                    // recomposition. Invalid Base64 throws inside runCatching, and bytes that are
                    // not an image decode to null. Either way the text label is shown instead of a
                    // picture.
                    val bmp = remember(r.id) {
                        runCatching { Base64.decode(r.screenshotBase64, Base64.DEFAULT).let { BitmapFactory.decodeByteArray(it, 0, it.size) } }.getOrNull()
                    }
                    if (bmp != null) Image(bmp.asImageBitmap(), null, Modifier.size(96.dp)) else Text(stringResource(R.string.admin_screenshot), style = MaterialTheme.typography.bodySmall)
                }
                // A voice note is only flagged with a label, not played.
                if (r.audioBase64.isNotBlank()) Text(stringResource(R.string.admin_voice_note), style = MaterialTheme.typography.bodySmall)
                Row(Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
                    listOf("new", "in_progress", "resolved").forEach { st ->
                        FilterChip(r.status == st, { vm.updateBugReportStatus(r, st) }, label = { Text(st) })
                    }
                    TextButton({ vm.deleteBugReport(r) }) { Text(stringResource(R.string.settings_delete)) }
                }
            }
        }
    }
    if (confirmAll.value) {
        AlertDialog(
            onDismissRequest = { confirmAll.value = false },
            text = { Text(stringResource(R.string.admin_delete_all)) },
            confirmButton = { TextButton({ vm.deleteAllBugReports(); confirmAll.value = false }) { Text(stringResource(android.R.string.ok)) } },
            dismissButton = { TextButton({ confirmAll.value = false }) { Text(stringResource(android.R.string.cancel)) } },
        )
    }
}

/**
 * The selected chip follows vm.selectedAppId. Creating an app clears the name field right after
 * calling createApp, and the button stays disabled for a blank name.
 */
private fun LazyListScope.apps(vm: AdminAdsViewModel) = item {
    val list by vm.apps.collectAsState()
    val selected by vm.selectedAppId.collectAsState()
    val name = remember { mutableStateOf("") }
    Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
        list.forEach { a ->
            FilterChip(a.id == selected, { vm.selectApp(a.id) }, label = { Text(a.name) })
        }
        AppTextField(name.value, { name.value = it }, label = stringResource(R.string.admin_app_name), singleLine = true)
        PrimaryButton(stringResource(R.string.admin_create_app), { vm.createApp(name.value); name.value = "" }, enabled = name.value.isNotBlank())
    }
}
