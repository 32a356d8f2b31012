/*
 * Builds the start screen as one lazy list fed by HomeViewModel's state flows. The sections run in
 * order: optional remote banner, at most one community ad, an all-files-access prompt, background
 * tasks, active jobs, a tab row with doors to operations and tools, and recent activity. Each
 * section is emitted only when its data is present. User actions go back to the view model, the
 * navigation controller or the player passed in. Local state is the saveable tab index plus two
 * plain remembered flags for file access and the closed ad.
 */
package com.garsario.ui.home

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import coil.compose.AsyncImage
import com.garsario.AppGraph
import com.garsario.R
import com.garsario.core.model.Operation
import com.garsario.core.model.UserAd
import com.garsario.core.storage.StorageAccess
import com.garsario.data.db.JobEntity
import com.garsario.data.db.JobStatus
import com.garsario.ui.components.AppCard
import com.garsario.ui.components.PrimaryButton
import com.garsario.ui.log.statusLabel
import com.garsario.ui.navigation.Routes
import com.garsario.ui.player.PlayerViewModel
import com.garsario.ui.theme.AppSpacing

/** One operation card. Title and description are string resource ids. */
private data class OpCard(
    val op: Operation,
    val titleRes: Int,
    val descRes: Int,
    val emoji: String,
)

/**
 * Audio tab cards, in display order. The operation's enum name doubles as the lazy item key.
 */
private val audioCards = listOf(
    OpCard(Operation.AUDIO_CONVERT_MP3, R.string.op_convert, R.string.op_convert_desc, "🎵"),
    OpCard(Operation.AUDIO_COMPRESS, R.string.op_compress, R.string.op_compress_desc, "🗜️"),
    OpCard(Operation.AUDIO_SPEED, R.string.op_speed, R.string.op_speed_desc, "⏩"),
    OpCard(Operation.AUDIO_SPLIT, R.string.op_split, R.string.op_split_desc, "✂️"),
    OpCard(Operation.AUDIO_CSV, R.string.op_csv, R.string.op_csv_desc, "📄"),
    OpCard(Operation.AUDIO_SILENCE, R.string.op_silence, R.string.op_silence_desc, "🔇"),
    OpCard(Operation.AUDIO_LOUDNORM, R.string.op_loudnorm, R.string.op_loudnorm_desc, "🔊"),
    OpCard(Operation.AUDIO_MERGE, R.string.op_merge, R.string.op_merge_desc, "🔗"),
    OpCard(Operation.AUDIO_RENAME, R.string.op_rename, R.string.op_rename_desc, "🏷️"),
    OpCard(Operation.AUDIO_SERIES, R.string.op_series, R.string.op_series_desc, "🔢"),
    OpCard(Operation.AUDIO_PIPELINE, R.string.op_pipeline, R.string.op_pipeline_desc, "🛠️"),
    OpCard(Operation.AUDIO_BATCH_SPBT, R.string.op_batch, R.string.op_batch_desc, "📦"),
    OpCard(Operation.AUDIO_JOC_SORT, R.string.op_joc, R.string.op_joc_desc, "🗂️"),
)

/**
 * Video tab cards. Their keys are also enum names, which are distinct constants, so they never
 * collide with each other or with the audio keys.
 */
private val videoCards = listOf(
    OpCard(Operation.VIDEO_COMPRESS, R.string.vop_compress, R.string.vop_compress_desc, "🗜️"),
    OpCard(Operation.VIDEO_SPEED, R.string.vop_speed, R.string.vop_speed_desc, "⏩"),
    OpCard(Operation.VIDEO_TRIM, R.string.vop_trim, R.string.vop_trim_desc, "✂️"),
    OpCard(Operation.VIDEO_CONVERT, R.string.vop_convert, R.string.vop_convert_desc, "🎬"),
    OpCard(Operation.VIDEO_MERGE, R.string.vop_merge, R.string.vop_merge_desc, "🔗"),
    OpCard(Operation.VIDEO_EXTRACT_AUDIO, R.string.vop_extract, R.string.vop_extract_desc, "🎧"),
    OpCard(Operation.VIDEO_RENAME, R.string.vop_rename, R.string.vop_rename_desc, "🏷️"),
    OpCard(Operation.VIDEO_CSV, R.string.vop_csv, R.string.vop_csv_desc, "📄"),
)

/**
 * Start screen: doors to every operation (audio / video tabs) and tool (tools tab), plus the
 * remote banner, a community ad, running background tasks, active jobs and recent activity.
 * A recent download plays in [playerVm]; a job opens its log.
 */
@Composable
fun HomeScreen(nav: NavHostController, playerVm: PlayerViewModel) {
    // viewModel() with no owner scopes HomeViewModel to the nearest ViewModelStoreOwner in
    // composition, so it outlives recomposition and keeps state such as communityAdShown.
    val vm: HomeViewModel = viewModel()
    // Each collectAsState uses the flow's current value for the first frame and recomposes the
    // screen whenever a new value is emitted.
    val banner by vm.banner.collectAsState()
    val ads by vm.communityAds.collectAsState()
    val tasks by vm.backgroundTasks.collectAsState()
    val activeJobs by vm.activeJobs.collectAsState()
    val recent by vm.recentActivity.collectAsState()
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    // rememberSaveable keeps the chosen tab across configuration changes. Index 0 shows audio
    // cards, 1 shows video cards, and any other value shows the tools.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // Re-read on every resume, so the card goes once access is granted in system settings.
    var allFiles by remember { mutableStateOf(StorageAccess.hasAllFiles(context)) }
    // The block runs on each ON_RESUME. The API requires onPauseOrDispose, but there is nothing to
    // undo on pause here, so it is empty.
    LifecycleResumeEffect(Unit) {
        allFiles = StorageAccess.hasAllFiles(context)
        onPauseOrDispose { }
    }
    // A closed community ad stays hidden for the rest of the session (the view model's life).
    var adClosed by remember { mutableStateOf(vm.communityAdShown) }
    // Fullscreen ads belong to the ad overlay and "none" is hidden, so only banner ads show here.
    val ad = ads.firstOrNull { it.displayMode != "fullscreen" && it.displayMode != "none" }

    // All sections share this single LazyColumn, with md padding around the list and an sm gap
    // between every item.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(AppSpacing.md),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.sm),
    ) {
        item {
            Text(stringResource(R.string.home_title), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        }
        // The banner needs the enabled flag and at least some text or an image. A link alone shows
        // nothing.
        if (banner.bannerEnabled && (banner.bannerText.isNotBlank() || banner.bannerImageUrl.isNotBlank())) {
            item {
                // The click is enabled only when a link exists. runCatching swallows any exception
                // from openUri, for example when no app can handle the URI, so a bad link does
                // nothing instead of crashing.
                AppCard(Modifier.clickable(enabled = banner.bannerLinkUrl.isNotBlank()) { runCatching { uriHandler.openUri(banner.bannerLinkUrl) } }) {
                    if (banner.bannerImageUrl.isNotBlank()) {
                        // The height is capped at three times xxl, so a tall image cannot push the
                        // rest of the list far down.
                        AsyncImage(banner.bannerImageUrl, null, Modifier.fillMaxWidth().heightIn(max = AppSpacing.xxl * 3))
                    }
                    if (banner.bannerText.isNotBlank()) Text(banner.bannerText, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
        // Closing records the choice in the view model and also sets adClosed in the same click,
        // so the card leaves at once. Reporting does not hide the card; only close does.
        if (ad != null && !adClosed) {
            item {
                CommunityAdCard(
                    ad,
                    onOpen = { if (ad.linkUrl.isNotBlank()) runCatching { uriHandler.openUri(ad.linkUrl) } },
                    onReport = { vm.reportAd(ad.id) },
                    onClose = { vm.markCommunityAdShown(); adClosed = true },
                )
            }
        }
        // The all-files permission and its settings page exist from API 30. Older versions never
        // show this card.
        if (!allFiles && Build.VERSION.SDK_INT >= 30) {
            item {
                AppCard(elevated = false) {
                    Text(stringResource(R.string.home_all_files_title), fontWeight = FontWeight.Bold)
                    Text(stringResource(R.string.home_all_files_desc), style = MaterialTheme.typography.bodySmall)
                    // Opens the system access page for this package through a package: URI. The
                    // resume effect above picks up the new state when the user returns.
                    PrimaryButton(stringResource(R.string.home_all_files_btn), onClick = {
                        context.startActivity(
                            Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:${context.packageName}")),
                        )
                    })
                }
            }
        }
        // Background tasks come from the app graph. Cancelling goes through the view model by
        // notification id.
        if (tasks.isNotEmpty()) {
            item { SectionTitle("مهام في الخلفية") }
            // Background task keys carry a bg_ prefix and job keys a job_ prefix. A task and a job
            // with the same number would otherwise clash inside this one LazyColumn, where keys
            // must be unique.
            items(tasks, key = { "bg_${it.notifId}" }) { task ->
                BackgroundTaskRow(task, onCancel = { vm.cancelBackground(task.notifId) })
            }
        }
        if (activeJobs.isNotEmpty()) {
            item { SectionTitle(stringResource(R.string.active_jobs)) }
            // Tapping the row opens the job's log by id. Pause, resume and cancel go to the view
            // model with that same id.
            items(activeJobs, key = { "job_${it.id}" }) { job ->
                ActiveJobRow(
                    job,
                    onOpen = { nav.navigate(Routes.log(job.id)) },
                    onPause = { vm.pauseJob(job.id) },
                    onResume = { vm.resumeJob(job.id) },
                    onCancel = { vm.cancelJob(job.id) },
                )
            }
        }
        item {
            // The tab row is an ordinary list item, so it scrolls away with the content rather
            // than staying pinned.
            TabRow(selectedTabIndex = tab) {
                listOf(R.string.tab_audio, R.string.tab_video, R.string.tab_tools).forEachIndexed { i, res ->
                    Tab(selected = tab == i, onClick = { tab = i }, text = { Text(stringResource(res)) })
                }
            }
        }
        // Both operation tabs share one items call. Switching the tab swaps the source list, and
        // each card opens the operation route for its own enum value.
        when (tab) {
            0, 1 -> items(if (tab == 0) audioCards else videoCards, key = { it.op.name }) { card ->
                DoorCard(card.emoji, stringResource(card.titleRes), stringResource(card.descRes)) {
                    // The route is built from the card's operation, so adding a card needs only a
                    // new entry in the lists above.
                    nav.navigate(Routes.operation(card.op))
                }
            }
            else -> {
                // The tools tab uses fixed routes instead of operation routes, one door per tool.
                // These items have no keys.
                item { DoorCard("🔍", stringResource(R.string.home_scan_card_title), stringResource(R.string.home_scan_card_desc)) { nav.navigate(Routes.SCAN) } }
                item { DoorCard("♻️", stringResource(R.string.home_dup_card_title), stringResource(R.string.home_dup_card_desc)) { nav.navigate(Routes.DUP) } }
                item { DoorCard("⚖️", stringResource(R.string.home_compare_card_title), stringResource(R.string.home_compare_card_desc)) { nav.navigate(Routes.COMPARE) } }
                item { DoorCard("🎞️", "دمج صوت مع صورة أو فيديو", "فيديو واحد بالصوت المختار") { nav.navigate(Routes.MERGE) } }
                item { DoorCard("🤖", stringResource(R.string.regex_tool), "إعادة تسمية بتعبير نمطي أو بالذكاء الاصطناعي") { nav.navigate(Routes.REGEX) } }
            }
        }
        // These items have no key, so they are identified by position. A new entry at the top
        // shifts every row's identity by one.
        if (recent.isNotEmpty()) {
            item { SectionTitle("النشاط الأخير") }
            items(recent) { item ->
                when (item) {
                    is RecentActivityItem.Job -> RecentRow("⚙️", item.job.title, statusLabel(item.job.status)) { nav.navigate(Routes.log(item.job.id)) }
                    is RecentActivityItem.Download -> RecentRow(if (item.entry.isAudio) "🎵" else "🎬", item.entry.title, item.entry.subFolder) {
                        // playerVm comes from the caller rather than being created here, so a
                        // download plays in whatever player the host screen owns.
                        playerVm.play(item.entry)
                    }
                }
            }
        }
    }
}

@Composable
private fun SectionTitle(text: String) {
    // Shared heading style for the tasks, jobs and recent sections.
    Text(text, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
}

@Composable
private fun DoorCard(emoji: String, title: String, desc: String, onClick: () -> Unit) {
    // The whole card is the click target. The emoji is set large beside a bold title and a muted
    // description.
    AppCard(Modifier.clickable(onClick = onClick)) {
        Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm), verticalAlignment = Alignment.CenterVertically) {
            Text(emoji, style = MaterialTheme.typography.headlineSmall)
            Column {
                Text(title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                Text(desc, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

@Composable
private fun CommunityAdCard(ad: UserAd, onOpen: () -> Unit, onReport: () -> Unit, onClose: () -> Unit) {
    // Tapping the card body opens the link. The report and close buttons in the header handle
    // their own clicks, so pressing them does not open the ad.
    AppCard(Modifier.clickable(onClick = onOpen), elevated = false) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.community_ad_label), Modifier.weight(1f), style = MaterialTheme.typography.labelSmall)
            TextButton(onClick = onReport) { Text("إبلاغ") }
            IconButton(onClick = onClose) { Icon(Icons.Filled.Close, "إغلاق") }
        }
        // Image, title and body are each drawn only when non-blank, so an ad with only a title
        // still shows a usable card.
        if (ad.imageUrl.isNotBlank()) {
            AsyncImage(ad.imageUrl, null, Modifier.fillMaxWidth().heightIn(max = AppSpacing.xxl * 3))
        }
        if (ad.title.isNotBlank()) Text(ad.title, fontWeight = FontWeight.Bold)
        if (ad.body.isNotBlank()) Text(ad.body, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun BackgroundTaskRow(task: AppGraph.BackgroundTask, onCancel: () -> Unit) {
    // Each task exposes its own progress flow, which is collected inside this row, so progress
    // updates recompose this row rather than the whole screen.
    val progress by task.progress.collectAsState()
    AppCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(AppSpacing.xxs)) {
                Text(task.label, maxLines = 1, overflow = TextOverflow.Ellipsis)
                val p = progress
                // No progress yet, or a zero total, shows an indeterminate bar.
                if (p != null && p.second > 0) {
                    // The bar shows done over total as a fraction; for example, 3 of 12 gives
                    // 0.25. The lambda form reads the value when drawing.
                    LinearProgressIndicator(progress = { p.first.toFloat() / p.second }, modifier = Modifier.fillMaxWidth())
                    Text("${p.first} من ${p.second}", style = MaterialTheme.typography.labelSmall)
                } else {
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                }
            }
            IconButton(onClick = onCancel) { Icon(Icons.Filled.Close, stringResource(R.string.cancel)) }
        }
    }
}

@Composable
private fun ActiveJobRow(job: JobEntity, onOpen: () -> Unit, onPause: () -> Unit, onResume: () -> Unit, onCancel: () -> Unit) {
    AppCard(Modifier.clickable(onClick = onOpen)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(AppSpacing.xxs)) {
                Text(job.title, maxLines = 1, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.Bold)
                // Unlike a background task, a job with a zero total shows no bar at all. The count
                // text below still shows, for example "0 من 0".
                if (job.total > 0) {
                    LinearProgressIndicator(progress = { job.completed.toFloat() / job.total }, modifier = Modifier.fillMaxWidth())
                }
                Text("${job.completed} من ${job.total}", style = MaterialTheme.typography.labelSmall)
            }
            // A paused job offers resume; every other status offers pause. Cancel is always shown.
            if (job.status == JobStatus.PAUSED) {
                IconButton(onClick = onResume) { Icon(Icons.Filled.PlayArrow, stringResource(R.string.resume_job)) }
            } else {
                IconButton(onClick = onPause) { Icon(Icons.Filled.Pause, stringResource(R.string.pause_job)) }
            }
            IconButton(onClick = onCancel) { Icon(Icons.Filled.Close, stringResource(R.string.cancel_job)) }
        }
    }
}

@Composable
private fun RecentRow(emoji: String, title: String, detail: String, onClick: () -> Unit) {
    // Recent entries are plain rows, not cards, and the whole row handles the click.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = AppSpacing.xxs),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(emoji)
        Column(Modifier.weight(1f)) {
            Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A blank detail, such as an empty subfolder on a download, drops the second line.
            if (detail.isNotBlank()) Text(detail, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
