/*
 * Wraps OutlinedTextField with the app's defaults. It turns plain strings, icons and flags into
 * the slot lambdas, text style and transformation that Material expects. The field is controlled:
 * it shows value and only reports edits through onValueChange. The caller must store the new text
 * and pass it back, or typing appears to do nothing.
 */
package com.garsario.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextDirection

/**
 * Full-width outlined text field. `isPassword` masks the text, `isLtr` forces left-to-right
 * input (URLs, keys) inside the RTL layout, `autoFocus` takes focus when first shown.
 */
@Composable
fun AppTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    placeholder: String? = null,
    supportingText: String? = null,
    leadingIcon: ImageVector? = null,
    enabled: Boolean = true,
    singleLine: Boolean = false,
    minLines: Int = 1,
    isPassword: Boolean = false,
    isLtr: Boolean = false,
    autoFocus: Boolean = false,
    keyboardOptions: KeyboardOptions = if (isPassword) KeyboardOptions(keyboardType = KeyboardType.Password) else KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
) {
    // The FocusRequester is remembered, so the same instance survives recomposition. It is
    // attached through the modifier below, and requestFocus needs it attached before it runs.
    val focus = remember { FocusRequester() }
    // A LaunchedEffect keyed on Unit runs once when it enters composition, which comes after the
    // modifier is attached. Focus is therefore requested on first show only, not on every
    // recomposition. If autoFocus turns true later, the effect enters composition at that point
    // and runs once then.
    if (autoFocus) LaunchedEffect(Unit) { focus.requestFocus() }
    // Each nullable label, placeholder, icon or supporting text becomes a slot lambda only when
    // present. A null passes null, and Material leaves that slot out. isLtr changes only the
    // direction of the typed text; the label and the surrounding layout keep their own direction.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth().focusRequester(focus),
        enabled = enabled,
        textStyle = if (isLtr) LocalTextStyle.current.copy(textDirection = TextDirection.Ltr) else LocalTextStyle.current,
        label = label?.let { { Text(it) } },
        placeholder = placeholder?.let { { Text(it) } },
        leadingIcon = leadingIcon?.let { { Icon(it, contentDescription = null) } },
        supportingText = supportingText?.let { { Text(it) } },
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = singleLine,
        minLines = minLines,
        shape = MaterialTheme.shapes.small,
    )
}
