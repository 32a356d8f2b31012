/*
 * Builds an admin screen that edits one app's remote configuration: banner fields, ad switches and
 * a plan of ad creatives with their slides. AdminConfigTab collects the view model's flows and
 * copies the loaded config into local form state, and it parses the ad plan into a second state.
 * The editors below never change state themselves; each edit builds a new immutable copy with
 * copy() and hands it up through a callback, so the top holds the only current version. Saving
 * sends that form and the plan's JSON back to the view model, and file uploads go through
 * uploadConfigMedia, whose callback delivers the stored URL.
 */
package com.garsario.ui.admin

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.garsario.core.remote.AppRemoteConfig
import com.garsario.ui.components.AppCard
import com.garsario.ui.components.AppTextField
import com.garsario.ui.components.LoadingView
import com.garsario.ui.components.PrimaryButton
import com.garsario.ui.components.SecondaryButton
import com.garsario.ui.theme.AppSpacing

// ─── Config tab ───────────────────────────────────────────────────────────────

/**
 * Per-app configuration screen. Lets the admin pick a target app (when there is
 * more than one) and edit banner, ad and ad-plan settings. The `adConfig` string
 * holds the ad plan (triggers, creatives, slides); when it is blank the plan is
 * parsed from `adImageUrl` instead.
 */
@Composable
fun AdminConfigTab(vm: AdminAdsViewModel) {
    val apps by vm.apps.collectAsState()
    val selectedAppId by vm.selectedAppId.collectAsState()
    val remoteConfig by vm.appConfig.collectAsState()
    val saving by vm.configSaving.collectAsState()

    val isLoading by vm.isLoading.collectAsState()

    // The spinner and the hint both rely on isLoading, so a missing config reads as "not chosen
    // yet" only after loading has ended.
    Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.md)) {
        // App selector — only when there is more than one app.
        if (apps.size > 1) {
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.xs),
                verticalAlignment = Alignment.Top,
            ) {
                // Click handlers are remembered per app so they keep a stable identity.
                for (app in apps) {
                    val selected = selectedAppId == app.id
                    // The lambda captures app rather than the index, so reordering the list cannot
                    // make a chip select the wrong id.
                    val onClick = remember(vm, app) { { vm.selectApp(app.id) } }
                    FilterChip(
                        selected = selected,
                        onClick = onClick,
                        label = { Text(app.name) },
                    )
                }
            }
        }

        // The local val gives a stable reference that Kotlin can smart-cast to non-null inside the
        // else branch, which a delegated property would not allow.
        val cfg = remoteConfig
        when {
            cfg == null && isLoading -> LoadingView(message = "جارٍ تحميل الإعدادات…", fullScreen = false)
            // Shown only once loading has finished.
            cfg == null -> Text(
                text = "اختر تطبيقًا من تبويب «التطبيقات» أولاً",
                color = MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.bodyMedium,
            )
            else -> {
                // Editable copies, reset whenever the loaded config changes.
                val form = remember(cfg) { mutableStateOf(cfg) }
                // Keying on cfg means a loaded config that is not equal to the previous one
                // (another app, or a reload after saving) throws away any unsaved edits in both
                // form and plan.
                val parsedPlan = remember(cfg) {
                    // Example: adConfig is "" and adImageUrl is set, so the plan is parsed from
                    // adImageUrl; once adConfig has any non-blank text, adImageUrl is not read
                    // here.
                    mutableStateOf(parseAdPlanForm(cfg.adConfig.ifBlank { cfg.adImageUrl }))
                }
                // Remembered setters handed to the editors so they keep a stable identity.
                val updateForm = remember(form) { { c: AppRemoteConfig -> form.value = c } }
                // These setters only replace the state values, so the editors always receive the
                // newest form and plan on the next recomposition.
                val updatePlan = remember(parsedPlan) { { p: AdPlanForm -> parsedPlan.value = p } }

                BannerEditor(vm = vm, form = form.value, onChange = updateForm)
                HorizontalDivider()
                AdOfDayEditor(
                    vm = vm,
                    form = form.value,
                    plan = parsedPlan.value,
                    onFormChange = updateForm,
                    onPlanChange = updatePlan,
                )
                // The lambda captures the MutableState holders, not their values, so it reads the
                // latest edits at click time even though it is only re-created when cfg changes.
                val onSave = remember(vm, form, parsedPlan) { { vm.saveAppConfig(form.value, parsedPlan.value.toJson()) } }
                PrimaryButton(
                    text = "حفظ الإعدادات",
                    onClick = onSave,
                    isLoading = saving,
                )
            }
        }
    }
}

/** Banner settings + image uploader. */
@Composable
private fun BannerEditor(
    vm: AdminAdsViewModel,
    form: AppRemoteConfig,
    onChange: (AppRemoteConfig) -> Unit,
) {
    // This is the same single flag that every CreativeEditor reads, so all upload buttons show
    // loading while any one upload is running.
    val uploading by vm.mediaUploading.collectAsState()
    // Picks an image, uploads it and stores the returned URL as the banner image.
    val imageLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        uri ?: return@rememberLauncherForActivityResult
        // The URL is copied onto the form captured when the picker returned, and a null URL leaves
        // the form unchanged.
        vm.uploadConfigMedia(uri) { url -> if (url != null) onChange(form.copy(bannerImageUrl = url)) }
    }
    AppCard {
        Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
            Text("إعدادات البانر", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
            // Each field's handler is remembered so it keeps a stable identity
            // across recompositions.
            val onBannerEnabled = remember(onChange, form) { { v: Boolean -> onChange(form.copy(bannerEnabled = v)) } }
            // Only the switch is interactive; LabeledSwitch does not make its label clickable.
            LabeledSwitch(label = "تفعيل البانر", checked = form.bannerEnabled, onCheckedChange = onBannerEnabled)
            val onBannerText = remember(onChange, form) { { v: String -> onChange(form.copy(bannerText = v)) } }
            AppTextField(form.bannerText, onBannerText, label = "نص البانر")
            // Typing a URL and uploading both write bannerImageUrl, so whichever happens last
            // wins.
            val onBannerImageUrl = remember(onChange, form) { { v: String -> onChange(form.copy(bannerImageUrl = v)) } }
            AppTextField(
                value = form.bannerImageUrl,
                onValueChange = onBannerImageUrl,
                label = "رابط صورة البانر",
                supportingText = "مربّع تقريبًا 200×200، أقل من 500KB",
            )
            val onUploadImage = remember(imageLauncher) { { imageLauncher.launch("image/*") } }
            SecondaryButton(
                text = "ارفع صورة",
                onClick = onUploadImage,
                icon = Icons.Filled.Image,
                isLoading = uploading,
                fullWidth = false,
            )
            // Including form in the key matters: a handler that kept an older form would copy it
            // and wipe out fields edited since then.
            val onBannerLink = remember(onChange, form) { { v: String -> onChange(form.copy(bannerLinkUrl = v)) } }
            AppTextField(form.bannerLinkUrl, onBannerLink, label = "رابط عند الضغط")
        }
    }
}

/** Ad settings + ad-plan creatives. */
@Composable
private fun AdOfDayEditor(
    vm: AdminAdsViewModel,
    form: AppRemoteConfig,
    plan: AdPlanForm,
    onFormChange: (AppRemoteConfig) -> Unit,
    onPlanChange: (AdPlanForm) -> Unit,
) {
    AppCard {
        Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
            Text("إعدادات الإعلان", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
            // Switch handlers are remembered, keyed on the values they copy.
            val onAdEnabled = remember(onFormChange, form) { { v: Boolean -> onFormChange(form.copy(adEnabled = v)) } }
            // adEnabled and adFullscreen live on the config itself, while the trigger switches
            // below change the parsed plan and are saved through its JSON.
            LabeledSwitch("تفعيل الإعلان", form.adEnabled, onCheckedChange = onAdEnabled)
            val onAdFullscreen = remember(onFormChange, form) { { v: Boolean -> onFormChange(form.copy(adFullscreen = v)) } }
            LabeledSwitch("عرض الفيديو بملء الشاشة", form.adFullscreen, onCheckedChange = onAdFullscreen)

            // ── Ad-plan schedule ──
            Text(
                "متى يظهر الإعلان؟ (يمكن اختيار أكثر من واحد)",
                style = MaterialTheme.typography.labelMedium,
            )
            // Each trigger is an independent Boolean, so any combination can be switched on
            // together, including none.
            val onPlanOnOpen = remember(onPlanChange, plan) { { v: Boolean -> onPlanChange(plan.copy(onOpen = v)) } }
            LabeledSwitch("عند فتح التطبيق", plan.onOpen, onCheckedChange = onPlanOnOpen)
            val onPlanOnStart = remember(onPlanChange, plan) { { v: Boolean -> onPlanChange(plan.copy(onStart = v)) } }
            LabeledSwitch("عند بدء العملية", plan.onStart, onCheckedChange = onPlanOnStart)
            val onPlanOnEnd = remember(onPlanChange, plan) { { v: Boolean -> onPlanChange(plan.copy(onEnd = v)) } }
            LabeledSwitch("عند انتهاء العملية", plan.onEnd, onCheckedChange = onPlanOnEnd)
            val onPlanOnReturn = remember(onPlanChange, plan) { { v: Boolean -> onPlanChange(plan.copy(onReturn = v)) } }
            LabeledSwitch("عند العودة للتطبيق", plan.onReturn, onCheckedChange = onPlanOnReturn)
            val onPlanShowName = remember(onPlanChange, plan) { { v: Boolean -> onPlanChange(plan.copy(showName = v)) } }
            LabeledSwitch("إظهار اسم الإعلان أثناء عرضه", plan.showName, onCheckedChange = onPlanShowName)

            // Duration and frequency; non-digits are dropped, unparsable input is ignored.
            Row(
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm),
                verticalAlignment = Alignment.Top,
            ) {
                // Example: typing "12a" keeps "12" and stores 12. Erasing the only digit gives "",
                // toIntOrNull returns null and nothing is stored, so the field shows the old
                // number again. Digit strings too large for Int also return null and are ignored.
                val onAdSeconds = remember(onFormChange, form) { { v: String -> val n = v.filter { it.isDigit() }.toIntOrNull(); if (n != null) onFormChange(form.copy(adSeconds = n)) } }
                AppTextField(
                    value = form.adSeconds.toString(),
                    onValueChange = onAdSeconds,
                    label = "المدة (ثوانٍ)",
                    modifier = Modifier.weight(1f),
                )
                // Uses the same digit-only parsing as the duration, so adFrequency can hold 0 but
                // cannot be left empty.
                val onAdFrequency = remember(onFormChange, form) { { v: String -> val n = v.filter { it.isDigit() }.toIntOrNull(); if (n != null) onFormChange(form.copy(adFrequency = n)) } }
                AppTextField(
                    value = form.adFrequency.toString(),
                    onValueChange = onAdFrequency,
                    label = "التكرار (كل N عملية)",
                    modifier = Modifier.weight(1f),
                )
            }

            // ── Creatives ──
            HorizontalDivider()
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "الإعلانات (${plan.creatives.size})",
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.labelMedium,
                )
                // The new creative is appended at the end, so the indexes of the existing
                // creatives do not change.
                val onAddCreative = remember(onPlanChange, plan) { { onPlanChange(plan.copy(creatives = plan.creatives + newAdCreativeForm())) } }
                SecondaryButton(
                    text = "إضافة إعلان",
                    onClick = onAddCreative,
                    icon = Icons.Filled.Add,
                    fullWidth = false,
                )
            }
            // The index doubles as the position that the setters below replace or remove, so the
            // handlers depend on the list order at the time they were built.
            plan.creatives.forEachIndexed { index, creative ->
                // Per-index setters, re-created when the plan or the index changes.
                val onCreativeChange = remember(onPlanChange, plan, index) {
                    { updated: AdCreativeForm ->
                        onPlanChange(plan.copy(creatives = plan.creatives.toMutableList().also { it[index] = updated }))
                    }
                }
                val onCreativeDelete = remember(onPlanChange, plan, index) {
                    { onPlanChange(plan.copy(creatives = plan.creatives.filterIndexed { i, _ -> i != index })) }
                }
                CreativeEditor(
                    vm = vm,
                    creative = creative,
                    onChange = onCreativeChange,
                    onDelete = onCreativeDelete,
                )
            }
        }
    }
}

@Composable
private fun LabeledSwitch(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.xs), verticalAlignment = Alignment.CenterVertically) {
        // The caller's callback is passed straight through, so this row holds no state of its own.
        Switch(checked = checked, onCheckedChange = onCheckedChange)
        Text(label, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
private fun CreativeEditor(
    vm: AdminAdsViewModel,
    creative: AdCreativeForm,
    onChange: (AdCreativeForm) -> Unit,
    onDelete: () -> Unit,
) {
    // This reads the same shared mediaUploading flag as the banner editor, so it is not specific
    // to this creative.
    val uploading by vm.mediaUploading.collectAsState()
    AppCard(elevated = false) {
        Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.xs)) {
            val onCreativeName = remember(onChange, creative) { { v: String -> onChange(creative.copy(name = v)) } }
            AppTextField(creative.name, onCreativeName, label = "اسم الإعلان (للتحليلات)", singleLine = true)
            val onCreativeLink = remember(onChange, creative) { { v: String -> onChange(creative.copy(link = v)) } }
            AppTextField(creative.link, onCreativeLink, label = "رابط عند الضغط (اختياري)", singleLine = true)

            // Each slide gets its own launcher, registered by its position in the composition, so
            // a result is written back only to the slide whose button opened the picker.
            creative.slides.forEachIndexed { index, slide ->
                // Picks a file, uploads it and stores the returned URL on this slide.
                val slideLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
                    uri ?: return@rememberLauncherForActivityResult
                    vm.uploadConfigMedia(uri) { url ->
                        if (url != null) {
                            // The slide and creative come from the composition that was current
                            // when the picker returned, and nothing is written when the upload
                            // gives a null URL.
                            onChange(
                                creative.copy(
                                    slides = creative.slides.toMutableList()
                                        .also { it[index] = slide.copy(url = url) },
                                ),
                            )
                        }
                    }
                }
                Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.xxs)) {
                    // `index`/`creative`/`slide` keys keep the setter correct when slides change.
                    val onSlideUrlChange = remember(onChange, creative, index, slide) {
                        { v: String ->
                            onChange(creative.copy(slides = creative.slides.toMutableList().also { it[index] = slide.copy(url = v) }))
                        }
                    }
                    // Uploading and typing both write the same url field, so pasting a link here
                    // is an alternative to uploading a file.
                    AppTextField(
                        value = slide.url,
                        onValueChange = onSlideUrlChange,
                        label = "رابط الصورة/الفيديو (يوتيوب يعمل أيضًا)",
                        singleLine = true,
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(AppSpacing.xs),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // OpenDocument takes a list of MIME types, which limits the picker to
                        // images, MP4 and WebM videos.
                        SecondaryButton(
                            text = "ارفع ملف",
                            onClick = { slideLauncher.launch(arrayOf("image/*", "video/mp4", "video/webm")) },
                            icon = Icons.Filled.Image,
                            isLoading = uploading,
                            fullWidth = false,
                        )
                        // Hiding delete when only one slide is left means this button can never
                        // remove a creative's last slide.
                        if (creative.slides.size > 1) {
                            SecondaryButton(
                                text = "حذف الشريحة",
                                onClick = {
                                    onChange(
                                        creative.copy(
                                            slides = creative.slides.filterIndexed { i, _ -> i != index },
                                        ),
                                    )
                                },
                                fullWidth = false,
                            )
                        }
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.xs), verticalAlignment = Alignment.Top) {
                // AdSlideForm() is appended with its default values, and its url is filled in
                // later by typing or uploading.
                SecondaryButton(
                    text = "إضافة شريحة",
                    onClick = { onChange(creative.copy(slides = creative.slides + AdSlideForm())) },
                    fullWidth = false,
                )
                // Removal goes through onDelete, which drops this creative by its index in the
                // parent plan.
                SecondaryButton(
                    text = "حذف هذا الإعلان",
                    onClick = onDelete,
                    icon = Icons.Filled.Delete,
                    fullWidth = false,
                )
            }
        }
    }
}
