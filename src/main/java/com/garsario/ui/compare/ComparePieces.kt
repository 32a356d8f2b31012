/*
 * Small stateless pieces for the compare screen: a back arrow for its top bar, and a card that
 * opens the folder picker and shows one side's label with the picked folder name. Neither keeps
 * any state. Every click goes straight to the caller's lambda, so the caller owns both picking and
 * navigation.
 */
package com.garsario.ui.compare

import androidx.annotation.StringRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** The top bar's back arrow. */
@Composable
internal fun backNavigationIcon(onBack: () -> Unit) {
    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }
}

/** A card that opens the folder picker: the side's label and the picked folder's name. */
@Composable
internal fun FolderPickerCard(@StringRes labelRes: Int, name: String, onClick: () -> Unit, icon: ImageVector) {
    // The clickable modifier covers the whole card, so tapping the icon, the label or the name all
    // start the same picker.
    Card(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Icon(icon, null)
            Column {
                Text(stringResource(labelRes), style = MaterialTheme.typography.labelLarge)
                // A blank name shows only the label. A long name is cut to one line with an
                // ellipsis, so the card keeps the same height.
                if (name.isNotBlank()) Text(name, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
