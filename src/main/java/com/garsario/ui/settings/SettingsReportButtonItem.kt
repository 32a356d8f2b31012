/*
 * Shows a bug-icon primary button that only sets the shared report-sheet flag to true. The sheet
 * opens wherever that flag is observed.
 */
package com.garsario.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.garsario.ui.components.PrimaryButton

internal class SettingsReportButtonItem(private val showReportSheet: MutableState<Boolean>) {
    @Composable
    fun LazyItemScope.ToReport() {
        PrimaryButton("الإبلاغ عن مشكلة", onClick = { showReportSheet.value = true }, leadingIcon = Icons.Filled.BugReport)
    }
}
