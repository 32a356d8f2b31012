/*
 * Draws the app's main filled button and, through ButtonContent, the label row it shares with the
 * outlined button. Both loading flags collapse into one busy state, and both icon parameters
 * collapse into one icon, before anything is drawn. Busy disables the click and swaps the icon for
 * a spinner.
 */
package com.garsario.ui.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import com.garsario.ui.theme.AppIconSize
import com.garsario.ui.theme.AppSpacing
import com.garsario.ui.theme.MinTouchTarget

/**
 * Full-width filled button. `loading`/`isLoading` and `icon`/`leadingIcon` are the two spellings
 * callers use; while loading a spinner replaces the icon and the button is disabled.
 */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    isLoading: Boolean = false,
    icon: ImageVector? = null,
    leadingIcon: ImageVector? = null,
) {
    // Either flag alone makes the button busy; only both false leaves it idle.
    val busy = loading || isLoading
    // heightIn with MinTouchTarget keeps the tap area at least that tall, even for a short
    // single-line label.
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().heightIn(min = MinTouchTarget),
        enabled = enabled && !busy,
        shape = MaterialTheme.shapes.small,
    ) {
        // When both icon and leadingIcon are given, icon wins.
        ButtonContent(text, busy, icon ?: leadingIcon)
    }
}

/** Spinner or icon, then the label; shared by [PrimaryButton] and [SecondaryButton]. */
@Composable
internal fun ButtonContent(text: String, busy: Boolean, icon: ImageVector?) {
    // The busy branch comes first, so an icon is never drawn while busy. The spinner takes
    // LocalContentColor, which makes it match the label's colour inside either a filled or an
    // outlined button.
    if (busy) {
        // The stroke is half of xxs, a thin line that fits the small icon size. The spacer keeps
        // the same gap to the text that an icon would have.
        CircularProgressIndicator(Modifier.size(AppIconSize.small), color = LocalContentColor.current, strokeWidth = AppSpacing.xxs / 2)
        Spacer(Modifier.width(AppSpacing.xs))
    } else if (icon != null) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(AppIconSize.small))
        Spacer(Modifier.width(AppSpacing.xs))
    }
    Text(text)
}
