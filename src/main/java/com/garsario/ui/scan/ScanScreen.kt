/*
 * Drives a folder scan through ScanViewModel. A folder comes from the document tree picker or from
 * SessionUriHolder and is handed to vm.onFolderPicked. Once the scan is done, the screen shows
 * totals, threshold and target bitrate sliders, and a card for each folder group. Every figure
 * comes from the ui flow, while hasFolder and uncompressedCount are read straight off the view
 * model. Compression starts only after a confirm dialog, and a non-null Long result is passed to
 * onOpenLog.
 */
package com.garsario.ui.scan

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garsario.R
import com.garsario.core.MediaProbe
import com.garsario.core.SessionUriHolder
import com.garsario.ui.components.AppCard
import com.garsario.ui.components.AppTopBar
import com.garsario.ui.components.PrimaryButton
import com.garsario.ui.components.SecondaryButton
import com.garsario.ui.theme.AppSpacing
import kotlinx.coroutines.launch

/** Scan a folder for audio above a bitrate threshold and compress those files in place. */
@Composable
fun ScanScreen(onOpenJobs: () -> Unit, onOpenLog: (Long) -> Unit, vm: ScanViewModel = viewModel()) {
    val ui by vm.ui.collectAsState()
    val scope = rememberCoroutineScope()
    var confirm by remember { mutableStateOf(false) }
    // A folder handed over by a session row is taken once, as the duplicates screen does.
    val sessionUri = remember { SessionUriHolder.scanUri.also { SessionUriHolder.scanUri = "" } }
    // An empty string means nothing was handed over. Because the holder is cleared when read, a
    // later visit starts without that folder unless one is picked.
    LaunchedEffect(sessionUri) { if (sessionUri.isNotEmpty()) vm.onFolderPicked(Uri.parse(sessionUri)) }
    // Cancelling the picker gives null and leaves the current folder as it was.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) vm.onFolderPicked(uri)
    }

    Scaffold(topBar = { AppTopBar(stringResource(R.string.scan_title)) }) { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(AppSpacing.md),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.sm),
        ) {
            item {
                PrimaryButton(
                    text = stringResource(
                        when {
                            // scanning is checked before hasFolder, so the label reads as scanning
                            // during a scan even when a folder is already chosen; loading below
                            // follows the same flag.
                            ui.scanning -> R.string.scan_scanning
                            vm.hasFolder -> R.string.scan_pick_another
                            else -> R.string.scan_pick_folder
                        }
                    ),
                    onClick = { picker.launch(null) },
                    loading = ui.scanning,
                )
                // Before any folder is chosen, the card's description takes the folder line's
                // place.
                if (!vm.hasFolder) Text(stringResource(R.string.home_scan_card_desc))
                else Text("${stringResource(R.string.scan_folder_label)}: ${ui.folderName}")
            }
            // Results, sliders and groups appear only after a scan finishes; before that the list
            // holds just the picker item.
            if (ui.done) {
                item {
                    AppCard {
                        // The total is shown both as a file count and as a human-readable size of
                        // totalBytes.
                        Text("${stringResource(R.string.scan_total_files)}: ${ui.totalFiles} · ${MediaProbe.humanSize(ui.totalBytes)}")
                        Text("${stringResource(R.string.scan_uncompressed_count)}: ${vm.uncompressedCount}")
                        Text("${stringResource(R.string.scan_threshold_label)}: ${ui.thresholdKbps} kbps")
                        // Both sliders span 16 to 320 kbps with no steps, and the float is
                        // truncated with toInt(), so 127.8 gives 127.
                        Slider(ui.thresholdKbps.toFloat(), { vm.setThreshold(it.toInt()) }, valueRange = 16f..320f)
                        Text("${stringResource(R.string.scan_target_label)}: ${ui.targetKbps} kbps")
                        Slider(ui.targetKbps.toFloat(), { vm.setTarget(it.toInt()) }, valueRange = 16f..320f)
                        // Disabled when no file is above the threshold; a press only opens the
                        // confirmation.
                        PrimaryButton(stringResource(R.string.scan_compress_btn), { confirm = true }, enabled = vm.uncompressedCount > 0)
                        SecondaryButton(stringResource(R.string.all_jobs), onOpenJobs)
                    }
                }
                item { Text(stringResource(R.string.scan_status_by_group), style = MaterialTheme.typography.titleMedium) }
                // Groups are keyed by folder, so each folder value must appear in one group only,
                // since lazy list keys must be unique.
                items(ui.groups, key = { it.folder }) { g -> ScanGroupCard(g, ui.thresholdKbps) }
            }
        }
    }

    if (confirm) {
        AlertDialog(
            onDismissRequest = { confirm = false },
            title = { Text(stringResource(R.string.scan_dialog_title)) },
            text = { Text(stringResource(R.string.scan_dialog_msg)) },
            confirmButton = {
                TextButton({
                    // The dialog closes before compression starts. The work runs in the screen's
                    // coroutine scope, which is cancelled when the screen leaves composition, and
                    // onOpenLog runs only for a non-null result.
                    confirm = false
                    scope.launch { vm.compressUncompressed()?.let(onOpenLog) }
                }) { Text(stringResource(R.string.scan_dialog_confirm)) }
            },
            dismissButton = { TextButton({ confirm = false }) { Text(stringResource(R.string.general_cancel)) } },
        )
    }
}

@Composable
private fun ScanGroupCard(g: ScanGroup, threshold: Int) {
    // The count above threshold is taken against the live slider value, so moving the slider
    // recolours the cards at once.
    val above = g.uncompressed(threshold)
    // Three cases: with count 10, above 0 gives all compressed, above 10 gives uncompressed, and
    // above 4 gives mixed. The 0 branch is checked first, so an empty group reads as all
    // compressed.
    val status = when (above) {
        0 -> R.string.scan_group_all_compressed
        g.count -> R.string.scan_group_uncompressed
        else -> R.string.scan_group_mixed
    }
    AppCard(elevated = false) {
        Text("${stringResource(R.string.scan_group_folder)}: ${g.folder}", style = MaterialTheme.typography.titleSmall)
        Text("${stringResource(R.string.scan_group_files)}: ${g.count} · ${MediaProbe.humanSize(g.totalSize)}")
        // Shows the min–max range; the uniform note is appended only when g.uniform is set.
        Text("${stringResource(R.string.scan_group_bitrate)}: ${g.kbpsMin}–${g.kbpsMax} kbps" +
            if (g.uniform) " · ${stringResource(R.string.scan_group_uniform)}" else "")
        // Uses the error colour whenever any file is above threshold, otherwise the primary
        // colour.
        Text(stringResource(status), color = if (above > 0) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary)
    }
}
