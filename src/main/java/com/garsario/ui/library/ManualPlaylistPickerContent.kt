/*
 * Shows local file names under a header with their count and an expand/collapse icon. Tapping
 * anywhere in the column flips the caller-owned showAllLocalNames flag. That flag sets the icon,
 * how many names are listed, and whether a hint about hidden names appears.
 */
package com.garsario.ui.library

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
internal fun ManualPlaylistPickerContent(
    localFileNames: List<String>,
    showAllLocalNames: MutableState<Boolean>,
) {
    // The click handler sits on the whole Column, so a tap on the header or on any name toggles
    // the flag. Because the flag is the caller's MutableState, the new value triggers
    // recomposition.
    Column(
        modifier = Modifier
            .padding(10.dp)
            .clickable { showAllLocalNames.value = !showAllLocalNames.value },
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "الملفات المحلية (${localFileNames.size})",
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.SemiBold,
            )
            Icon(
                if (showAllLocalNames.value) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                null,
                modifier = Modifier.size(18.dp),
            )
        }
        // When collapsed, only the first three names are listed: with 5 names, 3 show, and with 2
        // names, take(3) returns both. When expanded, all names are listed.
        val showList = if (showAllLocalNames.value) localFileNames else localFileNames.take(3)
        showList.forEach { name ->
            val sc = rememberScrollState()
            // A single line with clipping plus horizontal scrolling lets a long name be scrolled
            // sideways instead of wrapping.
            Text(
                name,
                style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
                modifier = Modifier.horizontalScroll(sc),
                maxLines = 1,
                overflow = TextOverflow.Clip,
            )
        }
        // The hint appears only when collapsed and more than three names exist. For 5 names it
        // reports 5 - 3 = 2 hidden.
        if (!showAllLocalNames.value && localFileNames.size > 3) {
            Text(
                "… و${localFileNames.size - 3} أخرى (اضغط لعرض الكل)",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.outline,
            )
        }
    }
}
