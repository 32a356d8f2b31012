/*
 * Renders the ad form's submit area as a lazy list item. The layout is picked from the form's
 * adState, and editingAd decides how the buttons are labelled and whether a cancel button appears.
 * The item only reads State values and calls resetAdForm, submitAd or cancelEditAd on
 * SettingsViewModel, so any change shows up only when the State it reads changes.
 */
package com.garsario.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.garsario.R
import com.garsario.core.model.UserAd
import com.garsario.ui.components.LoadingView
import com.garsario.ui.components.PrimaryButton
import com.garsario.ui.theme.AppSpacing

/**
 * ─────────────────────────────────────────────────────────────
 * 3) نموذج إضافة / تعديل إعلان
 * ─────────────────────────────────────────────────────────────
 *
 * بعد الإرسال الناجح تُعرض رسالة تأكيد مع زر لبدء إعلان جديد، وأثناء الإرسال يظهر مؤشر تحميل.
 * أثناء التعديل يظهر زر «إلغاء» يستدعي cancelEditAd().
 */
@Composable
internal fun LazyItemScope.AdSectionItem(
    adForm: State<AdPostForm>,
    vm: SettingsViewModel,
    editingAd: State<UserAd?>,
) {
    // Reading adForm.value here ties recomposition to every change of the form, and any adState
    // other than SUCCESS and LOADING falls through to the editable layout.
    when (adForm.value.adState) {
        AdPostState.SUCCESS ->
            Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.xxs), horizontalAlignment = Alignment.Start) {
                Text("✓ تم إرسال الإعلان — سيظهر بعد مراجعة الأدمن والموافقة عليه", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium); Text("يمكنك متابعة حالته وتعديله من قسم «إعلاناتي» أدناه.", color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodySmall)
                    // In the success layout this is the only control, so the form returns only
                    // through resetAdForm.
                    TextButton({ vm.resetAdForm() }) {
                        Text("إرسال إعلان جديد") } }
        // No inputs or buttons are composed while loading, so submitAd cannot be triggered again
        // from this item until the state changes.
        AdPostState.LOADING -> LoadingView(Modifier, stringResource(R.string.ad_post_loading), false)
        else ->
            Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.xxs), horizontalAlignment = Alignment.Start) {
                // A null statusMessage renders nothing; a non-null one is shown in the error color
                // above the button.
                adForm.value.statusMessage?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                    // Only nullness matters: any non-null UserAd switches the labels to edit mode,
                    // and none of its fields are read here.
                    val _isEditing by editingAd
                    // The button stays disabled until both title and linkUrl have a non-whitespace
                    // character, so a title of only spaces keeps it off. The same submitAd call
                    // serves new ads and edits.
                    PrimaryButton(if (_isEditing != null) "حفظ التعديل" else stringResource(R.string.ad_submit_btn), { vm.submitAd() }, enabled = adForm.value.title.isNotBlank() && adForm.value.linkUrl.isNotBlank())
                    // The cancel button fills the width, while PrimaryButton gets no width
                    // modifier here.
                    if (_isEditing != null) TextButton({ vm.cancelEditAd() }, Modifier.fillMaxWidth()) { Text("إلغاء التعديل") }; }
    }
}
