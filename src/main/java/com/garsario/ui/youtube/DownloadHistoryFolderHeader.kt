/*
 * Draws one header row for a folder group of download-history entries: a collapse chevron, the
 * folder name, a one-line status and a set of action buttons. The status text and button colours
 * come first from the optional missing-check state, then from the numbering status string, and
 * otherwise from the plain file count. Each action calls DownloadHistoryViewModel with the
 * folder's full entry list from fullFolderEntries, or with groupEntries when that map has no key
 * for the folder. The relink icon is the only control that writes shared state, setting
 * folderToRelink for the caller to read.
 */
package com.garsario.ui.youtube

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garsario.core.model.HistoryEntry

/**
 * Holds no state of its own; every label, colour and enabled flag is worked out again from the
 * parameters on each recomposition, so the caller must pass fresh missingState and isLinkingFolder
 * values for the row to update.
 */
@Composable
internal fun FolderHeader(
    folder: String,
    groupEntries: List<HistoryEntry>,
    numStatus: String?,
    isCollapsed: Boolean,
    anyUnlinked: Boolean,
    isLinkingFolder: Boolean,
    missingState: DownloadHistoryViewModel.MissingCheckState?,
    folderToRelink: MutableState<String?>,
    vm: DownloadHistoryViewModel,
    storedPlaylistUrl: String?,
    fullFolderEntries: Map<String, List<HistoryEntry>>,
    ytLinked: Boolean,
) {
    Row(
        Modifier
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The chevron only reflects isCollapsed; this row attaches no click handler for
        // collapsing.
        Icon(
            if (isCollapsed) Icons.Filled.ExpandMore else Icons.Filled.ExpandLess,
            contentDescription = if (isCollapsed) "توسيع" else "طي",
            modifier = Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Icon(Icons.Filled.FolderOpen, null,
            tint = MaterialTheme.colorScheme.primary,
            modifier = Modifier.size(16.dp))
        // Weight 1f gives the text column whatever width the icons and buttons leave, so a long
        // folder name is cut with an ellipsis and the buttons keep their sizes.
        Column(Modifier.weight(1f)) {
            Text(
                folder,
                style      = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Bold,
                maxLines   = 1,
                overflow   = TextOverflow.Ellipsis,
            )
            // Branches are tried in order: checking, then error, then a complete list, then the
            // missing count, then numStatus, then the file count. For example, a finished check
            // with no error and 3 of 20 items missing shows the warning line with 3 and 20, even
            // if numStatus is set.
            when {
                missingState?.checking == true ->
                    Text("جارٍ الفحص…", style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.primary)
                // missingState is a read-only parameter, so Kotlin smart-casts it after the
                // safe-call test and error can be passed to Text directly.
                missingState?.error != null ->
                    Text(missingState.error, style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.error)
                missingState != null && missingState.missingItems.isEmpty() ->
                    Text("✓ القائمة مكتملة (${missingState.totalPlaylist} عنصر)",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.primary)
                missingState != null ->
                    Text("⚠ ${missingState.missingItems.size} ناقص من ${missingState.totalPlaylist}",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.error)
                // A numStatus that begins with a check mark is drawn in the primary colour; any
                // other text uses the outline colour.
                numStatus != null ->
                    Text(
                        numStatus, style = MaterialTheme.typography.labelSmall,
                        color = if (numStatus.startsWith("✓"))
                            MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.outline,
                    )
                else ->
                    Text("${groupEntries.size} ملف",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.outline)
            }
        }
        // Shown only once a check has finished and found gaps; its label is the missing count.
        // With no stored playlist URL, an empty string is passed to openMissingItemsSheet.
        if (missingState != null && missingState.missingItems.isNotEmpty() && !missingState.checking) {
            FilledTonalButton(
                onClick        = {
                    val fe = fullFolderEntries[folder] ?: groupEntries
                    vm.openMissingItemsSheet(folder, storedPlaylistUrl ?: "", fe)
                },
                modifier       = Modifier.height(32.dp),
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
            ) {
                Text("${missingState.missingItems.size}", fontSize = 10.sp)
            }
        }
        // The numbering button appears whenever ytLinked is true, independent of the link state in
        // the next block.
        if (ytLinked) {
            FilledTonalButton(
                onClick        = {
                    val fe = fullFolderEntries[folder] ?: groupEntries
                    vm.applyGroupNumbering(folder, fe)
                },
                modifier       = Modifier.size(width = 120.dp, height = 32.dp),
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
            ) {
                Icon(Icons.Filled.Tag, null, Modifier.size(13.dp))
                Spacer(Modifier.width(4.dp))
                Text("Auto (الجديد)", fontSize = 10.sp)
            }
        }
        when {
            // anyUnlinked takes precedence over ytLinked, so a folder with any unlinked entry
            // shows the full link button and never the small relink icon.
            anyUnlinked -> {
                FilledTonalButton(
                    onClick        = {
                        val fe = fullFolderEntries[folder] ?: groupEntries
                        vm.linkFolderNow(folder, fe)
                    },
                    enabled        = !isLinkingFolder,
                    modifier       = Modifier.height(32.dp),
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
                ) {
                    // While isLinkingFolder is true the button is disabled and shows a spinner,
                    // which blocks a second link request for the same folder.
                    if (isLinkingFolder) {
                        CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.width(6.dp))
                        Text("جاري الربط…", fontSize = 11.sp)
                    } else {
                        Icon(Icons.Filled.Link, null, Modifier.size(13.dp))
                        Spacer(Modifier.width(4.dp))
                        Text("ربط الفولدر الكامل", fontSize = 10.sp)
                    }
                }
            }
            // Tapping only stores the folder name in folderToRelink; the caller reads that state
            // and decides what happens next.
            ytLinked -> {
                IconButton(
                    onClick    = { folderToRelink.value = folder },
                    modifier   = Modifier.size(32.dp),
                    enabled    = !isLinkingFolder,
                ) {
                    if (isLinkingFolder) CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp)
                    else Icon(Icons.Filled.Link, null,
                        Modifier.size(14.dp), tint = MaterialTheme.colorScheme.outline)
                }
            }
        }
        // The share action needs a stored playlist URL, so it is hidden when none exists; it
        // passes the size of the full entry list, not of the visible group.
        if (storedPlaylistUrl != null) {
            IconButton(
                onClick  = {
                    val fe = fullFolderEntries[folder] ?: groupEntries
                    vm.openShareFolder(folder, storedPlaylistUrl, fe.size)
                },
                modifier = Modifier.size(32.dp),
            ) {
                Icon(Icons.Filled.Share, null,
                    Modifier.size(14.dp),
                    tint = MaterialTheme.colorScheme.primary)
            }
        }
        // Acts as a toggle: any existing missingState, including one that is still checking or
        // ended in error, is cleared on tap, and a new check starts only when there is none.
        IconButton(
            onClick = {
                if (missingState != null) {
                    vm.clearMissingCheck(folder)
                } else {
                    val fe = fullFolderEntries[folder] ?: groupEntries
                    // As with the missing-items sheet, a folder with no stored URL starts the
                    // check with an empty string.
                    vm.checkFolderMissing(folder, storedPlaylistUrl ?: "", fe)
                }
            },
            modifier = Modifier.size(32.dp),
        ) {
            Icon(
                Icons.Filled.Assessment, null,
                Modifier.size(14.dp),
                tint = when {
                    // The tint follows the same order as the status text, so the icon colour
                    // always matches the label beside the folder name.
                    missingState == null           -> MaterialTheme.colorScheme.outline
                    missingState.checking          -> MaterialTheme.colorScheme.primary
                    missingState.error != null     -> MaterialTheme.colorScheme.error
                    missingState.missingItems.isEmpty() -> MaterialTheme.colorScheme.primary
                    else                           -> MaterialTheme.colorScheme.error
                },
            )
        }
    }
}
