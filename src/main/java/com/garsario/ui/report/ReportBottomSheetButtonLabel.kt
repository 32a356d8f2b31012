/*
 * Builds the send button's label inside a row. The sending flag picks one of two Arabic texts and,
 * while true, puts a small spinner and gap before it.
 */
package com.garsario.ui.report

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun RowScope.ReportBottomSheetButtonLabel(sending: Boolean) {
    // Only while sending do the spinner and spacer join the row, so the label widens in that
    // state.
    if (sending) {
        // The spinner uses the onPrimary colour so it contrasts with a primary-coloured button.
        CircularProgressIndicator(modifier = Modifier.size(18.dp), color = MaterialTheme.colorScheme.onPrimary, strokeWidth = 2.dp)
        Spacer(Modifier.width(8.dp))
    }
    Text(if (sending) "جارٍ الإرسال…" else "إرسال البلاغ")
}
