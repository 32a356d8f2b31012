/*
 * Renders the action icons of a top bar row: bookmarks, statistics, smart link, an integrity check
 * with an issue badge, and an overflow menu. The composable keeps no state of its own. The caller
 * owns the menu and dialog flags as MutableState and the file pickers as activity result
 * launchers. Each action calls a supplied callback, sets one of those flags, launches a picker or
 * starts a view model scan. Every menu item closes the menu before it acts.
 */
package com.garsario.ui.youtube

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.FactCheck
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment

/**
 * Being an extension on RowScope places these buttons inline in the caller's row. Because scanning
 * arrives as State, reading its value here recomposes the row when the flag changes.
 */
@Composable
internal fun RowScope.TopBarActions(
    onOpenFavorites: () -> Unit,
    onOpenStats:     () -> Unit,
    onOpenSmartLink: () -> Unit,
    scanning:        State<Boolean>,
    issueCount:      Int,
    onOpenIssues:    () -> Unit,
    menuExpanded:    MutableState<Boolean>,
    exportPicker:    ManagedActivityResultLauncher<String, Uri?>,
    importPicker:    ManagedActivityResultLauncher<Array<String>, Uri?>,
    vm:              DownloadHistoryViewModel,
    showExtraFoldersDialog: MutableState<Boolean>
) {
    // Favorites
    IconButton(onClick = onOpenFavorites) {
        Icon(Icons.Default.Bookmark, contentDescription = "Favoris")
    }
    // Statistiques
    IconButton(onClick = onOpenStats) {
        Icon(Icons.Default.BarChart, contentDescription = "Statistiques")
    }
    // Lien intelligent, désactivé pendant un scan
    IconButton(onClick = onOpenSmartLink, enabled = !scanning.value) {
        Icon(Icons.Default.Link, contentDescription = "Lien intelligent")
    }
    // Vérification d'intégrité
    BadgedBox(
        badge = {
            if (issueCount > 0) {
                // The badge shows only for a positive count, and its label is capped. For example,
                // 7 shows "7" and 150 shows "99+". Zero shows no badge at all.
                Badge { Text(if (issueCount > 99) "99+" else "$issueCount") }
            }
        }
    ) {
        // When any issue exists, the icon switches to Warning and takes the theme's error color.
        // Otherwise it shows FactCheck in the ambient content color.
        IconButton(onClick = onOpenIssues) {
            Icon(
                if (issueCount > 0) Icons.Default.Warning else Icons.Default.FactCheck,
                contentDescription = "Intégrité des médias",
                tint = if (issueCount > 0) MaterialTheme.colorScheme.error
                else LocalContentColor.current,
            )
        }
    }
    // Options
    Box(contentAlignment = Alignment.TopStart) {
        // The enclosing Box anchors the menu to this button. Clicking only sets the shared flag
        // that the DropdownMenu below reads. Tapping outside the menu clears the flag again.
        IconButton(onClick = { menuExpanded.value = true }) {
            Icon(Icons.Default.MoreVert, contentDescription = "Options")
        }
        DropdownMenu(
            expanded = menuExpanded.value,
            onDismissRequest = { menuExpanded.value = false }
        ) {
            // The String given to launch is this launcher's input, here a fixed JSON file name.
            // The chosen Uri goes to the callback registered with the launcher.
            DropdownMenuItem(
                text = { Text("Sauvegarder l'historique") },
                onClick = { menuExpanded.value = false; exportPicker.launch("garsario_history.json") },
                leadingIcon = { Icon(Icons.Default.Upload, contentDescription = null) }
            )
            // The import picker's input is an array of accepted MIME types, here only JSON.
            DropdownMenuItem(
                text = { Text("Importer l'historique") },
                onClick = { menuExpanded.value = false; importPicker.launch(arrayOf("application/json")) },
                leadingIcon = { Icon(Icons.Default.Download, contentDescription = null) }
            )
            // This item only raises the caller's flag. The dialog is drawn wherever
            // showExtraFoldersDialog is observed.
            DropdownMenuItem(
                text = { Text("Dossiers supplémentaires") },
                onClick = { menuExpanded.value = false; showExtraFoldersDialog.value = true },
                leadingIcon = { Icon(Icons.Default.Folder, contentDescription = null) }
            )
            // This starts a full scan through the view model at once. Unlike the smart link
            // button, this item stays enabled while scanning is true.
            DropdownMenuItem(
                text = { Text("Scanner les dossiers de stockage maintenant") },
                onClick = { menuExpanded.value = false; vm.forceFullScanNow() },
                leadingIcon = { Icon(Icons.Default.Refresh, contentDescription = null) }
            )
        }
    }
}
