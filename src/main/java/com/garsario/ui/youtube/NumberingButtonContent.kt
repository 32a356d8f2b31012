/*
 * Fills a button's row with one of two contents, chosen by a single flag. While the flag is set it
 * shows a spinner and a progress message, and otherwise a numbering icon and the action label.
 */
package com.garsario.ui.youtube

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FormatListNumbered
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** محتوى زر "تطبيق الترقيم" — مؤشر تقدّم أثناء التسمية، وإلا أيقونة الترقيم. */
@Composable
internal fun RowScope.NumberingButtonContent(numberingInProgress: Boolean) {
    // Both branches emit a small leading visual, a 6dp spacer and a text, so the row keeps the
    // same structure when the flag flips.
    if (numberingInProgress) {
        // No progress value is passed, so the indicator spins indeterminately.
        CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp)
        Spacer(Modifier.width(6.dp))
        Text("جاري التسمية…")
    } else {
        // contentDescription is null because the Text beside it already names the action.
        Icon(Icons.Filled.FormatListNumbered, contentDescription = null,
            modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text("تطبيق الترقيم (001_, 002_…)")
    }
}
