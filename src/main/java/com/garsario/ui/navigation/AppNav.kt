/*
 * Builds the app's root Compose screen: a NavHost holding every destination, inside a Scaffold
 * whose bottom bar stacks the mini-player over a navigation bar that slides in only on top-level
 * routes. Pending values held on the app graph drive the UI. Pending YouTube or Facebook URLs and
 * pending deep-link routes trigger navigation. A pending public-import count and a pending-jobs
 * list each open a dialog. A clipboard suggestion shows a banner over the content. ClipboardBanner
 * draws that suggestion card. Many of the dialogs and the banner write back to the same graph
 * values to dismiss themselves.
 */
package com.garsario.ui.navigation

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.garsario.GarsaRioApp
import com.garsario.ui.home.HomeScreen
import com.garsario.ui.player.MiniPlayerBar
import com.garsario.ui.player.PlayerViewModel
import kotlinx.coroutines.launch

/** Top-level destinations; the bottom bar is shown only on these. */
internal val topLevelRoutes = setOf("home", "jobs", "youtube", "download_history", "settings")

/** Routes belonging to the YouTube section. */
val youtubeRoutes = setOf(
    "youtube",
    "download_history",
    "analysis_history",
    "favorites",
    "suggestions",
    "smart_link",
    "library_issues",
    "stats",
)

/**
 * Root composable; it is the only place in this file that creates the NavController, so every
 * route and pending-value reaction below shares this one back stack.
 */
@Composable
fun AppNav() {
    val nav = rememberNavController()
    val entry by nav.currentBackStackEntryAsState()
    // destination.route is the route pattern, so a log screen reports "log/{jobId}" rather than
    // "log/5"; the topLevelRoutes check and the route comparisons below match against these
    // patterns.
    val route = entry?.destination?.route
    val context = LocalContext.current
    // This assumes the application context is a GarsaRioApp; otherwise the cast throws. remember
    // does the lookup once per composition.
    val graph = remember { (context.applicationContext as GarsaRioApp).graph }
    // Same cast as for graph; jobsRepo is only used when resuming a pending job from the folder
    // picker.
    val jobsRepo = remember { (context.applicationContext as GarsaRioApp).jobs }

    // Publish the current route to the graph.
    LaunchedEffect(route) {
        // Keyed on route, so this reruns on every destination change, including the null route
        // before the NavHost has composed.
        graph.currentRoute.value = route
    }

    // Created at this level rather than inside a destination, so the mini-player, HomeScreen, the
    // YouTube screen and download history all receive the same PlayerViewModel instance.
    val playerVm: PlayerViewModel = viewModel()
    val playerState by playerVm.state.collectAsState()

    // One Toast per player error; cleared afterwards so the same failure
    // isn't re-shown.
    LaunchedEffect(playerState.error) {
        // The effect is keyed on the message, so a failure that recurs after clearError has reset
        // it to null changes the key again and shows a fresh Toast.
        playerState.error?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            playerVm.clearError()
        }
    }

    val pendingUrl by graph.pendingYoutubeUrl.collectAsState()
    LaunchedEffect(pendingUrl) {
        // Only pendingUrl restarts this effect; route is the value captured at that moment, so
        // navigating away later does not re-trigger it. The URL is not cleared here.
        if (pendingUrl.isNotEmpty() && route != "youtube") {
            nav.navigate("youtube") {
                // Saving state on popUpTo("home") and restoring it keeps home at the bottom of the
                // stack and brings back the section's earlier screen state; launchSingleTop avoids
                // stacking a second copy of the destination.
                popUpTo("home") { saveState = true }
                launchSingleTop = true; restoreState = true
            }
        }
    }

    // When a Facebook link is pending, jump to the facebook_download screen.
    val pendingFbState = graph.pendingFacebookUrl.collectAsState()
    // The State object is kept as well as the delegated value because FacebookDownloadRoute
    // receives it and reads the live URL.
    val pendingFb by pendingFbState
    LaunchedEffect(pendingFb) {
        if (pendingFb.isNotEmpty() && route != "facebook_download") {
            nav.navigate("facebook_download") {
                popUpTo("home") { saveState = true }
                launchSingleTop = true; restoreState = true
            }
        }
    }

    // Navigate to a pending deep-link route once, then clear it.
    val pendingDl by graph.pendingDeepLinkRoute.collectAsState()
    LaunchedEffect(pendingDl) {
        // Null means no deep link is pending, which is also what this effect sees after the reset
        // at the end.
        val r = pendingDl ?: return@LaunchedEffect
        if (route != r) {
            nav.navigate(r) {
                popUpTo("home") { saveState = true }
                launchSingleTop = true; restoreState = true
            }
        }
        // Reset even when already on the route, so the same route posted again later changes the
        // key from null and navigates once more.
        graph.pendingDeepLinkRoute.value = null
    }

    // Kept as a State so ClipboardBannerContent can read the current suggestion itself.
    val clipSugState = graph.clipboardSuggestion.collectAsState()
    val clipSug by clipSugState
    val pendingImport by graph.pendingPublicImport.collectAsState()
    val scope = rememberCoroutineScope()
    // Dialog is visible only while the count is positive; the outside tap, confirm and dismiss all
    // set it to 0, which removes the dialog on the next recomposition.
    if (pendingImport > 0) {
        AlertDialog(
            onDismissRequest = { graph.pendingPublicImport.value = 0 },
            title = { ImportDialogTitle() },
            text = { Text("وُجد $pendingImport ملف جديد في مجلد GarsaRio العام. هل تريد استيرادها للمكتبة؟") },
            confirmButton = {
                Button({
                    // Zeroed before the import starts so the dialog closes at once; the import
                    // runs in the composition-bound scope and is cancelled if AppNav leaves
                    // composition.
                    graph.pendingPublicImport.value = 0
                    scope.launch { ImportHistoryAction(graph)() }
                }) { ImportConfirmLabel() }
            },
            dismissButton = { TextButton({ graph.pendingPublicImport.value = 0 }) { ImportDismissLabel() } },
        )
    }

    // Offer to resume jobs left pending from a previous session by picking
    // a folder for each job.
    val pendingJobs by graph.pendingJobsImport.collectAsState()
    if (pendingJobs.isNotEmpty()) {
        // Remembers which job the picker was opened for, because the picker callback receives only
        // the URI. Being inside the if, this state is dropped once the list empties.
        var pendingResumeJob by remember { mutableStateOf<com.garsario.data.repo.JobRepository.PendingJobSummary?>(null) }
        val resumeFolderPicker = rememberLauncherForActivityResult(
            contract = ActivityResultContracts.OpenDocumentTree(),
        ) { uri: Uri? ->
            val job = pendingResumeJob
            // Cleared before acting so a later picker result is never attributed to this job.
            pendingResumeJob = null
            // A cancelled picker returns a null URI; nothing happens and the job stays listed.
            if (uri != null && job != null) {
                scope.launch {
                    // Hands the job, the chosen folder tree and the graph to resumeFromPicker off
                    // the main composition path.
                    resumeFromPicker(jobsRepo, job, uri, graph, context)
                }
            }
        }
        AlertDialog(
            onDismissRequest = { graph.pendingJobsImport.value = emptyList() },
            title = { JobsDialogTitle() },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        "اختر مجلد كل مهمة لمتابعتها بنفس الإعدادات:",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    LazyColumn(
                        modifier = Modifier.heightIn(max = 320.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // Keyed by id so rows keep their identity when a single job is removed
                        // from the middle.
                        items(pendingJobs, key = { it.id }) { p ->
                            Surface(
                                modifier = Modifier.fillMaxWidth(),
                                shape = MaterialTheme.shapes.small,
                                tonalElevation = 1.dp,
                            ) {
                                Row(
                                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                ) {
                                    // Labels longer than 60 characters are cut there and get "…"
                                    // appended, e.g. a 75-character label shows its first 60
                                    // characters plus the ellipsis. maxLines with Ellipsis also
                                    // trims anything still too wide.
                                    Text(
                                        p.label.take(60) + if (p.label.length > 60) "…" else "",
                                        style = MaterialTheme.typography.bodyMedium,
                                        fontWeight = FontWeight.Medium,
                                        modifier = Modifier.weight(1f),
                                        maxLines = 1, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                                    )
                                    // The job must be stored before launching; a null input to
                                    // OpenDocumentTree means no starting folder is suggested.
                                    TextButton(onClick = {
                                        pendingResumeJob = p
                                        resumeFolderPicker.launch(null)
                                    }) { ImportSelectLabel() }
                                    // Removes only the entry with this id; removing the last one
                                    // empties the list and closes the dialog.
                                    IconButton(onClick = {
                                        graph.pendingJobsImport.value =
                                            graph.pendingJobsImport.value.filter { it.id != p.id }
                                    }) { PendingJobRemoveIcon() }
                                }
                            }
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { graph.pendingJobsImport.value = emptyList() }) { JobsConfirmLabel() } },
        )
    }

    // The content padding is applied to the Box so screens are not drawn under the mini-player and
    // navigation bar.
    Scaffold(
        bottomBar = {
            Column {
                // Mini-player sits above the navigation bar on every screen.
                MiniPlayerBar(playerVm)
                // Slide the navigation bar in and out; shown only on
                // top-level routes.
                val showBottomNav = route in topLevelRoutes
                // Offsets equal to the bar's full height slide it entirely below the screen edge.
                AnimatedVisibility(
                    visible = showBottomNav,
                    enter = slideInVertically(initialOffsetY = { it }),
                    exit = slideOutVertically(targetOffsetY = { it }),
                ) {
                    TopLevelNavBar(route, nav)
                }
            }
        },
    ) { padding ->
        Box(modifier = Modifier.padding(padding)) {
            // "home" is the start destination and also the popUpTo target used by every
            // pending-value navigation above.
            NavHost(navController = nav, startDestination = "home") {
                composable("home") { HomeScreen(nav, playerVm) }
                // The operation name arrives as a string path argument.
                composable("operation/{op}", arguments = listOf(navArgument("op") { type = NavType.StringType })) {
                    // OperationComposable(nav) yields a function that is called with the
                    // AnimatedContentScope receiver and the NavBackStackEntry; the same pattern
                    // repeats for most routes below.
                    OperationComposable(nav)(this, it)
                }
                // jobId is declared LongType, so the path segment must parse as a long.
                composable("log/{jobId}", arguments = listOf(navArgument("jobId") { type = NavType.LongType })) {
                    LogComposable(nav)(this, it)
                }
                composable("scan") { ScanDestination(nav)(this, it) }
                composable("dup") { DupDestination(nav)(this, it) }
                composable("settings") { SettingsDestination(nav)(this, it) }
                composable("diagnostic_log") { DiagnosticLogDestination(nav)(this, it) }
                composable("admin_ads") { AppNavAdminAdsDestination(nav)(this, it) }
                composable("regex") { AppNavRegexDestination(nav)(this, it) }
                composable("jobs") { AppNavAllJobsDestination(nav)(this, it) }
                composable("compare") { AppNavCompareDestination(nav)(this, it) }
                // The shared player model is passed so playback started here shows in the
                // mini-player.
                composable("youtube") { AppNavYoutubeDestination(nav, playerVm)(this, it) }
                composable("facebook_download") {
                    // Receives the State object so it sees the pending Facebook URL as it changes.
                    FacebookDownloadRoute(it, pendingFbState, graph, nav)
                }
                composable("download_history") { DownloadHistoryRoute(it, nav, playerVm) }
                composable("library_issues") { LibraryIssuesRoute(it, nav) }
                composable("stats") { StatsRoute(it, nav) }
                composable("smart_link") { SmartLinkRoute(it, nav) }
                composable("favorites") { FavoritesComposable(nav)(this, it) }
                composable("analysis_history") { AnalysisHistoryComposable(nav)(this, it) }
                composable("merge") { MergeComposable(nav)(this, it) }
                composable("suggestions") { SuggestionsComposable(graph, nav)(this, it) }
            }

            // Clipboard suggestion shown as a banner sliding in from the top.
            AnimatedVisibility(
                visible = !clipSug.isNullOrBlank(),
                modifier = Modifier.align(Alignment.TopCenter),
                enter = slideInVertically(initialOffsetY = { -it }),
                exit = slideOutVertically(targetOffsetY = { -it }),
            ) {
                // Invoked with the AnimatedVisibility scope as receiver; it gets the State so it
                // reads the suggestion after visibility is decided.
                ClipboardBannerContent(clipSugState, graph, nav)(this)
            }
        }
    }
}

/**
 * Card for a clipboard URL; tapping the row or the action text calls onUse, and the trailing icon
 * button calls onDismiss.
 */
@Composable
internal fun ClipboardBanner(
    url: String,
    onUse: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Elevated card holding the clipboard suggestion.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.secondaryContainer,
        tonalElevation = 4.dp,
        shadowElevation = 6.dp,
    ) {
        Row(
            modifier = Modifier
                .clickable(onClick = onUse)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Icon(
                imageVector = Icons.Default.ContentPaste,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.onSecondaryContainer,
            )
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    "رابط YouTube في الحافظة",
                    color = MaterialTheme.colorScheme.onSecondaryContainer,
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    url.removePrefix("https://").removePrefix("www.").take(50),
                    color = MaterialTheme.colorScheme.onSecondaryContainer.copy(alpha = 0.75f),
                    style = MaterialTheme.typography.labelSmall,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            // Has its own clickable inside the clickable row; a tap here is handled by this inner
            // clickable, which also calls onUse.
            Text(
                "تحليل",
                modifier = Modifier.clickable(onClick = onUse),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Bold,
            )
            // Sized to 28dp so the dismiss button fits the compact banner row.
            IconButton(onClick = onDismiss, modifier = Modifier.size(28.dp)) {
                ClipboardDismissIcon()
            }
        }
    }
}
