/*
 * Shows the top-bar title: the selected-line count while selectionActive, otherwise the log name
 * with a suffix for the current filter.
 */
package com.garsario.ui.settings

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * عنوان الشريط العلوي: عدد الأسطر المحددة في وضع التحديد، وإلا اسم السجل مع الفلتر الحالي.
 */
@Composable
private fun DiagnosticLogTitleContent(
    selectionActive: Boolean,
    selectedIndices: MutableState<Set<Int>>,
    logFilter: MutableState<Int>,
) {
    if (selectionActive) {
        Text(
            text  = "${selectedIndices.value.size} سطر محدد",
            style = MaterialTheme.typography.titleMedium
        )
    } else {
        // Filters 1 to 3 add a suffix; 0 or any other value leaves the bare log name.
        val titleSuffix = when (logFilter.value) {
            1    -> " — أخطاء"
            2    -> " — تحذيرات"
            3    -> " — الإعلانات"
            else -> ""
        }
        Text("سجل التشخيص$titleSuffix")
    }
}
