/*
 * Lays out a horizontally scrollable row of log actions: view, share, copy and clear. Viewing is
 * handed to the supplied callback. Clearing only raises the shared confirmation flag and leaves
 * the deletion to whatever observes it. Copying reads the whole log file into the clipboard.
 */
package com.garsario.ui.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import com.garsario.R
import com.garsario.core.FileLog
import com.garsario.ui.components.SecondaryButton
import com.garsario.ui.theme.AppSpacing
import java.io.File

internal class SettingsLogButtonsItem(
    private val onOpenLog: () -> Unit,
    private val confirmClearLogSettings: MutableState<Boolean>
) {
    @Composable
    fun LazyItemScope.ToLog() {
        // Context and clipboard are read here, during composition, because the click lambdas run
        // outside composition and cannot read composition locals.
        val context = LocalContext.current
        val clipboard = LocalClipboardManager.current
        // Scrolling keeps all four buttons reachable when their labels are wider than the screen.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.xs),
            verticalAlignment = Alignment.Top
        ) {
            SecondaryButton("عرض السجل", onClick = onOpenLog)
            SecondaryButton(stringResource(R.string.share_log), onClick = { shareLog(context) })
            SecondaryButton(
                stringResource(R.string.copy_log_file),
                onClick = { copyLogToClipboard(clipboard, context, this) }
            )
            SecondaryButton(
                stringResource(R.string.clear_log),
                onClick = { confirmClearLogSettings.value = true })
        }
    }
    private fun copyLogToClipboard(clipboard: ClipboardManager, context: Context, thisRow: RowScope) {
        // A null log path and a failed read both give an empty string, so the clipboard then
        // receives empty text.
        val text = FileLog.path()?.let { runCatching { File(it).readText() }.getOrNull() }.orEmpty()
        clipboard.setText(AnnotatedString(text))
        // The confirmation toast appears even when the copied text is empty.
        Toast.makeText(context, context.getString(R.string.copied), Toast.LENGTH_SHORT).show()
    }
}
