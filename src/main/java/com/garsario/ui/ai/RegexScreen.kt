/*
 * Compose screen for renaming the files in a picked folder: the user chooses a folder tree, edits
 * an instruction prefix and a regex pattern, and reviews each file's original and suggested name
 * next to a checkbox. Every displayed value comes from RegexViewModel's ui state, and each user
 * action goes back to a view model method. Within this screen, vm.apply is called only from the
 * confirm button of the dialog, which the local confirm flag opens.
 */
package com.garsario.ui.ai

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garsario.R

@Composable
fun RegexScreen(onBack: () -> Unit, vm: RegexViewModel = viewModel()) {
    // collectAsState recomposes the screen on every new ui value, so each section below reads the
    // latest state.
    val ui by vm.ui.collectAsState()
    val context = LocalContext.current
    // remember keeps the flag across recompositions but not across a configuration change, so an
    // open dialog closes on rotation.
    var confirm by remember { mutableStateOf(false) }

    // OpenDocumentTree delivers null when the user backs out of the picker; that result is ignored
    // and the current folder and items stay as they are.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) vm.onFolderPicked(uri)
    }

    // Counts only rows that would really change: selected, with a non-blank suggestion that
    // differs from the original. For example, three selected rows with suggestions "b.jpg" for
    // "a.jpg", "c.jpg" for "c.jpg" and "" give 1. The same number enables the rename button and
    // fills the dialog text.
    val changeCount = ui.items.count { it.selected && it.suggested.isNotBlank() && it.suggested != it.original }

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text(stringResource(R.string.nav_ai_regex)) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) } },
            )
        },
    ) { pad ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(pad),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item {
                // Passing null starts the picker without an initial location.
                Button(onClick = { picker.launch(null) }) {
                    Text(stringResource(R.string.regex_pick_folder))
                }
            }
            // The folder label appears only once the view model has a folder name.
            ui.folderName?.let { item { Text(stringResource(R.string.regex_folder) + ": " + it) } }

            // The instruction, pattern and rename controls appear only after the picked folder has
            // produced at least one item.
            if (ui.items.isNotEmpty()) {
                item {
                    OutlinedTextField(
                        value = ui.prefix,
                        onValueChange = vm::setPrefix,
                        label = { Text(stringResource(R.string.regex_instruction)) },
                        placeholder = { Text(stringResource(R.string.regex_instruction_hint)) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedTextField(
                            value = ui.pattern,
                            onValueChange = vm::onPatternChange,
                            label = { Text(stringResource(R.string.regex_pattern)) },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Both buttons stay disabled while ui.loading is true, so neither can
                            // start another run until the view model clears it.
                            Button(onClick = vm::suggestAi, enabled = !ui.loading) {
                                Text(stringResource(R.string.regex_generate))
                            }
                            OutlinedButton(onClick = vm::regenerateLocal, enabled = !ui.loading) {
                                Text(stringResource(R.string.regex_apply_replace))
                            }
                        }
                    }
                }
                item {
                    // This button only opens the dialog, and only when changeCount is above zero
                    // and nothing is loading.
                    Button(onClick = { confirm = true }, enabled = changeCount > 0 && !ui.loading) {
                        Text(stringResource(R.string.regex_wave))
                    }
                }
            }

            if (ui.loading) item { LinearProgressIndicator(modifier = Modifier.fillMaxWidth()) }
            ui.message?.let { msg -> item { Text(msg, style = MaterialTheme.typography.bodyMedium) } }

            // Keying rows by uri keeps each row's identity stable when the list changes. Selection
            // is still sent to the view model by index i.
            itemsIndexed(ui.items, key = { _, it -> it.uri }) { i, item ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Passes the row index and the new checked state. The view model decides what
                    // the row's selected flag becomes.
                    Checkbox(checked = item.selected, onCheckedChange = { vm.onSelect(i, it) })
                    Column(Modifier.fillMaxWidth()) {
                        Text(item.original, style = MaterialTheme.typography.bodySmall)
                        // A blank suggestion shows as a bare arrow.
                        Text("→ " + item.suggested, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        }
    }

    // The dialog sits outside the Scaffold and is drawn over it while confirm is true.
    if (confirm) {
        // The dialog message uses changeCount from the current composition. Confirming clears the
        // flag first, then calls vm.apply with a callback that shows a short toast with the count
        // n that apply reports.
        AlertDialog(
            onDismissRequest = { confirm = false },
            title = { Text(stringResource(R.string.regex_wave)) },
            text = { Text(stringResource(R.string.rename_confirm_msg, changeCount)) },
            confirmButton = {
                Button(onClick = {
                    confirm = false
                    vm.apply { n -> Toast.makeText(context, context.getString(R.string.rename_done, n), Toast.LENGTH_SHORT).show() }
                }) { Text(stringResource(R.string.media0_delete_confirm)) }
            },
            dismissButton = { OutlinedButton(onClick = { confirm = false }) { Text(stringResource(R.string.pdf_cancel)) } },
        )
    }
}
