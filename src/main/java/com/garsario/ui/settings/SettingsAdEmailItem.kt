/*
 * Renders the ad email text field, reading its value from the shared form state and sending each
 * edit back through the view model.
 */
package com.garsario.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.garsario.ui.components.AppTextField

internal class SettingsAdEmailItem(
    private val vm: SettingsViewModel,
    private val adFormState: State<AdPostForm>,
) {
  @Composable
  operator fun invoke(
      itemScope: LazyItemScope,
  ) {
    // Reading adFormState.value here makes the field recompose when the form changes, and editing
    // is disabled while the ad post is loading.
    val email = adFormState.value.email
    val enabled =
        adFormState.value.adState != AdPostState.LOADING
    val function = { it: String ->
      vm.setAdEmailForm(it)
    }
    AppTextField(
        value = email,
        onValueChange = function,
        label = "البريد الإلكتروني (لاسترداد إعلاناتك)",
        placeholder = "يُستخدم لعرض إعلاناتك وإدارتها من أي جهاز",
        enabled = enabled,
        autoFocus = true,
    )
  }
}
