/*
 * Builds the diagnostic log's top-bar buttons. While selectionActive there is a single
 * copy-selected button; otherwise there are filter, copy-page and clear buttons. Every effect goes
 * through the clipboard and the MutableState holders passed in.
 */
package com.garsario.ui.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

/**
 * إجراءات الشريط العلوي: نسخ المحدد في وضع التحديد، وإلا تبديل الفلتر ونسخ الصفحة والتفريغ.
 */
@Composable
private fun RowScope.DiagnosticLogActionsContent(
    selectionActive: Boolean,
    pageLines: List<String>,
    clipboard: ClipboardManager,
    context: Context,
    selectedIndices: MutableState<Set<Int>>,
    logFilter: MutableState<Int>,
    page: MutableState<Int>,
    confirmClear: MutableState<Boolean>,
) {
    if (selectionActive) {
        IconButton(onClick = {
            val selected = selectedIndices.value.sorted()
            val text = selected.mapNotNull { pageLines.getOrNull(it) }.joinToString("\n")
            clipboard.setText(AnnotatedString(text))
            Toast.makeText(context, "نُسخت ${selectedIndices.value.size} سطر", Toast.LENGTH_SHORT).show()
            selectedIndices.value = emptySet()
        }) {
            Icon(Icons.Default.ContentCopy, "نسخ المحدد")
        }
    } else {
        IconButton(onClick = {
            logFilter.value = (logFilter.value + 1) % 4
            page.value      = 0
        }) {
            Icon(
                imageVector = Icons.Default.FilterList,
                contentDescription = when (logFilter.value) {
                    1    -> "أخطاء فقط"
                    2    -> "تحذيرات فقط"
                    3    -> "الإعلانات فقط"
                    else -> "الكل"
                },
                tint = when (logFilter.value) {
                    1    -> MaterialTheme.colorScheme.error
                    2    -> MaterialTheme.colorScheme.tertiary
                    3    -> MaterialTheme.colorScheme.primary
                    else -> LocalContentColor.current
                },
            )
        }
        IconButton(onClick = {
            val pageText = pageLines.asReversed().joinToString("\n")
            clipboard.setText(AnnotatedString(pageText))
            Toast.makeText(
                context,
                "نُسخت الصفحة (${pageLines.size} سطر)",
                Toast.LENGTH_SHORT,
            ).show()
        }) {
            Icon(Icons.Default.ContentCopy, "نسخ الصفحة الحالية")
        }
        // This button only sets confirmClear and clears nothing itself.
        IconButton(onClick = { confirmClear.value = true }) {
            Icon(Icons.Default.DeleteSweep, "تفريغ السجل")
        }
    }
}
