/*
 * Renders the account section of a settings list from three view-model flows: the auth session,
 * the Google sign-in loading flag and the sign-in error. With a session it shows the session email
 * beside a sign-out button, and without one it shows a sign-in button whose spinner follows the
 * loading flag. An error line appears below in either case. Both actions hand the current Android
 * context to the view model.
 */
package com.garsario.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

import com.garsario.ui.components.SecondaryButton
import com.garsario.ui.theme.AppSpacing

internal class SettingsAccountItem(
    private val vm: SettingsViewModel,
) {
  @Composable
  operator fun invoke(
      itemScope: LazyItemScope,
  ) {
    val context = LocalContext.current
    // collectAsState recomposes this item on each emission, so the layout switches branches as
    // soon as the session changes.
    val authSession by vm.authSession.collectAsState()
    val googleLoading by vm.googleSignInLoading.collectAsState()
    val googleError by vm.googleSignInError.collectAsState()
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.spacedBy(AppSpacing.xxs),
    ) {
      if (authSession != null) {
        Row(
            modifier = Modifier,
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.xs),
        ) {
          val session = authSession
          // Delegated state properties cannot be smart-cast, so the null check above does not
          // carry over and the email is read with a safe call.
          val email = session?.email
          Text(
              text = "مسجّل الدخول: $email",
              style = MaterialTheme.typography.bodyMedium,
          )
          // The lambda captures the composition's context, and the view model receives it only
          // when the button is tapped.
          val function = { vm.signOutGoogle(context) }
          TextButton(
              onClick = function,
              content = { Text("تسجيل الخروج") },
          )
        }
      } else {
        val function = { vm.signInWithGoogle(context) }
        SecondaryButton(
            label = "تسجيل الدخول بجوجل",
            onClick = function,
            loading = googleLoading,
        )
      }
      // The error text is shown whether or not a session exists, for example below the sign-in
      // button after a failed attempt.
      if (googleError != null) {
        Text(
            text = googleError!!,
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
        )
      }
    }
  }
}
