/*
 * Lays out the body of a confirmation-style dialog as a vertical stack: an optional icon, the
 * title, optional body text, optional caller-supplied content, then a button column. A single
 * isDestructive flag switches both the icon tint and the confirm button to the theme's error
 * colors. The confirm button is always shown, while the dismiss button depends on two separate
 * parameters. Being private, the function is callable only from within this file.
 */
package com.garsario.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import com.garsario.ui.theme.AppSpacing

/**
 * 对话框内部内容。
 */
@Composable
private fun AppDialogContent(
    icon: ImageVector?,
    isDestructive: Boolean,
    title: String,
    text: String?,
    extraContent: (@Composable () -> Unit)?,
    onConfirm: () -> Unit,
    confirmButtonText: String,
    dismissButtonText: String?,
    onDismiss: (() -> Unit)?,
) {
    Column(
        modifier = Modifier.padding(AppSpacing.lg),
    ) {
        // 图标与标题区
        if (icon != null) {
            // contentDescription is null, so screen readers skip the icon and rely on the title
            // that follows.
            Icon(
                icon,
                contentDescription = null,
                modifier = Modifier.padding(bottom = AppSpacing.sm),
                tint = if (isDestructive) {
                    MaterialTheme.colorScheme.error
                } else {
                    MaterialTheme.colorScheme.primary
                },
            )
        }
        Text(
            text = title,
            style = MaterialTheme.typography.titleLarge,
        )
        // Only null skips this Text and its top gap; an empty string still renders an empty,
        // padded line.
        if (text != null) {
            Text(
                text = text,
                modifier = Modifier.padding(top = AppSpacing.xs),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        if (extraContent != null) {
            // The wrapper adds the gap above caller content, and that content's own children stack
            // vertically.
            Column(
                modifier = Modifier.padding(top = AppSpacing.sm),
            ) {
                extraContent()
            }
        }

        // 按钮区
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = AppSpacing.lg),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.xs),
        ) {
            // Destructive mode builds a plain Material Button with error container and onError
            // text, made full width to fill the button column.
            if (isDestructive) {
                Button(
                    onClick = onConfirm,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.error,
                        contentColor = MaterialTheme.colorScheme.onError,
                    ),
                    shape = MaterialTheme.shapes.small,
                ) {
                    Text(text = confirmButtonText)
                }
            } else {
                PrimaryButton(
                    text = confirmButtonText,
                    onClick = onConfirm,
                )
            }

            // Both values are required: with dismissButtonText "Cancel" but onDismiss null, only
            // the confirm button appears.
            if (dismissButtonText != null && onDismiss != null) {
                SecondaryButton(
                    text = dismissButtonText,
                    onClick = onDismiss,
                )
            }
        }
    }
}
