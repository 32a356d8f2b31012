package com.garsario.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavHostController
import com.garsario.R
import com.garsario.data.repo.JobRepository

/** The bottom bar's destinations: route, label and icon. */
private val topLevelItems: List<Triple<String, Int, ImageVector>> = listOf(
    Triple("home", R.string.nav_home, Icons.Default.Home),
    Triple("jobs", R.string.nav_jobs, Icons.Default.List),
    Triple("youtube", R.string.nav_youtube, Icons.Default.PlayCircle),
    Triple("download_history", R.string.nav_download_history, Icons.Default.LibraryMusic),
    Triple("settings", R.string.nav_settings, Icons.Default.Settings),
)

/** Bottom bar of the top-level routes; a tap switches section the same way the pending hand-offs do. */
@Composable
internal fun TopLevelNavBar(route: String?, nav: NavHostController) {
    NavigationBar {
        topLevelItems.forEach { (target, label, icon) ->
            NavigationBarItem(
                selected = route == target,
                onClick = {
                    if (route != target) nav.navigate(target) {
                        popUpTo("home") { saveState = true }
                        launchSingleTop = true; restoreState = true
                    }
                },
                icon = { Icon(icon, contentDescription = null) },
                label = { Text(stringResource(label)) },
            )
        }
    }
}

/** A pending job as the resume dialog lists it: its title and its output folder. */
internal val JobRepository.PendingJobSummary.label: String
    get() = if (folderName.isBlank()) title else "$title · $folderName"

@Composable internal fun ImportDialogTitle() = Text("استيراد السجل")
@Composable internal fun ImportConfirmLabel() = Text("استيراد")
@Composable internal fun ImportDismissLabel() = Text("لاحقاً")
@Composable internal fun ImportSelectLabel() = Text("اختيار المجلد")
@Composable internal fun JobsDialogTitle() = Text("مهام لم تكتمل")
@Composable internal fun JobsConfirmLabel() = Text("إغلاق")
@Composable internal fun PendingJobRemoveIcon() = Icon(Icons.Default.Close, contentDescription = "إزالة")
@Composable internal fun ClipboardDismissIcon() = Icon(Icons.Default.Close, contentDescription = "إغلاق")
