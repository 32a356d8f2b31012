/*
 * Builds the settings tab as one LazyColumn of header and item entries fed by SettingsViewModel
 * flows. It covers the account, the AI provider and its key, saved presets, analytics, download
 * options, theme and ad frequency, language, the admin key, the community ad form with media
 * uploads, the user's own ads with stats, and the log and report buttons. Most flows are read with
 * by, and a few are kept as State objects and read through .value or passed on whole. Three
 * remembered flags drive the dialogs and report sheet drawn after the Scaffold, and the app
 * graph's background tasks decide whether a media upload shows as running.
 */
package com.garsario.ui.settings

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.core.content.FileProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garsario.GarsaRioApp
import com.garsario.R
import com.garsario.core.AppLocale
import com.garsario.core.FileLog
import com.garsario.core.ai.AiProvider
import com.garsario.ui.components.AppCard
import com.garsario.ui.components.AppTextField
import com.garsario.ui.components.AppTopBar
import com.garsario.ui.components.SecondaryButton
import com.garsario.ui.report.ReportBottomSheet
import com.garsario.ui.theme.AppSpacing
import java.io.File

/** The settings tab: account, AI, downloads, look, language, the community ad form with my ads, log and report. */
@Composable
fun SettingsScreen(onBack: () -> Unit, onOpenAdmin: () -> Unit, onOpenDiagnosticLog: () -> Unit) {
    val vm: SettingsViewModel = viewModel()
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    // provider and apiKey stay State objects; provider is read through .value below and apiKey is
    // passed whole to SettingsApiKeyItem.
    val provider = vm.provider.collectAsState()
    val apiKey = vm.apiKey.collectAsState()
    val presets by vm.presets.collectAsState()
    val analytics by vm.analyticsEnabled.collectAsState()
    val youtubeApiUrl by vm.youtubeApiUrl.collectAsState()
    val adminKey by vm.adminServiceKey.collectAsState()
    val speed by vm.downloadSpeedKbps.collectAsState()
    val concurrent by vm.concurrentDownloads.collectAsState()
    val theme by vm.appTheme.collectAsState()
    val adFrequency by vm.adFrequencyMultiplier.collectAsState()
    val adForm = vm.adForm.collectAsState()
    val editingAd = vm.editingAd.collectAsState()
    val myAds by vm.myAds.collectAsState()
    val myAdsLoading = vm.myAdsLoading.collectAsState()
    val myAdsMsg by vm.myAdsMsg.collectAsState()
    val adStats by vm.adStats.collectAsState()
    // Read from the app graph rather than the view model, so uploads tracked there count as
    // running even when the form's mediaUploadState is not UPLOADING.
    val bgTasks by (context.applicationContext as GarsaRioApp).graph.backgroundTasks.collectAsState()
    // Holds the ad awaiting delete confirmation; null means no dialog.
    val pendingDeleteAd = remember { mutableStateOf<com.garsario.core.model.UserAd?>(null) }
    val confirmClearLog = remember { mutableStateOf(false) }
    val showReportSheet = remember { mutableStateOf(false) }
    // Each launcher tags the upload with its media kind; a cancelled pick gives a null uri and
    // uploads nothing.
    val imageLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let { vm.uploadMedia(context, it, "image") } }
    val videoLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let { vm.uploadMedia(context, it, "video") } }
    val audioLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let { vm.uploadMedia(context, it, "audio") } }
    // Loads the user's ads once when the screen enters composition; the refresh button below
    // reloads on demand.
    LaunchedEffect(Unit) { vm.loadMyAds() }
    // A stored name that matches no AiProvider entry, blank included, falls back to LOCAL.
    val selected = AiProvider.entries.firstOrNull { it.name == provider.value } ?: AiProvider.LOCAL

    Scaffold(topBar = { AppTopBar(stringResource(R.string.settings_title), onBack) }) { pad ->
        LazyColumn(
            Modifier.fillMaxSize().padding(pad),
            contentPadding = PaddingValues(AppSpacing.md),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.sm),
        ) {
            header(R.string.settings_account)
            item { SettingsAccountItem(vm)(this) }

            header(R.string.ai_provider_label)
            item {
                Column {
                    AiProvider.entries.forEach { p ->
                        FilterChip(selected = p == selected, onClick = { onProviderItemClick(vm, p) }, label = { Text(p.display) })
                    }
                }
            }
            // The key field and the key link appear only for providers other than LOCAL.
            if (selected != AiProvider.LOCAL) {
                item { with(SettingsApiKeyItem(vm, apiKey)) { ToApiKey() } }
                item { with(SettingsAiKeyLinkItem(uriHandler, selected)) { ToAiKeyLink() } }
            }
            if (presets.isNotEmpty()) {
                header(R.string.presets_title)
                // Presets are listed by the map's keys in iteration order, and a delete goes
                // straight to the view model with no confirmation.
                items(presets.keys.toList()) { name ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(name, Modifier.weight(1f))
                        TextButton({ vm.deletePreset(name) }) { Text(stringResource(R.string.settings_delete)) }
                    }
                }
            }

            header(R.string.analytics_title)
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.analytics_desc), Modifier.weight(1f))
                    Switch(checked = analytics, onCheckedChange = { vm.setAnalytics(it) })
                }
            }

            header(R.string.settings_downloads)
            item { AppTextField(youtubeApiUrl, { vm.setYoutubeApiUrl(it) }, label = stringResource(R.string.settings_youtube_api_url), singleLine = true, isLtr = true) }
            item {
                // A stored 0 shows as an empty field. The input keeps only its digits, and an
                // empty or over-large result becomes 0, so "12a3" gives 123 and "" gives 0.
                AppTextField(if (speed == 0) "" else speed.toString(), { v -> vm.setDownloadSpeedKbps(v.filter { it.isDigit() }.toIntOrNull() ?: 0) },
                    label = stringResource(R.string.settings_speed_limit), supportingText = stringResource(R.string.settings_speed_limit_hint), singleLine = true, isLtr = true)
            }
            // Concurrency is a choice of 1 to 5, matched as strings against the stored number, so
            // a stored value outside that range selects no chip.
            item { Choices(stringResource(R.string.settings_concurrent), (1..5).map { it.toString() }, concurrent.toString()) { vm.setConcurrentDownloads(it.toInt()) } }

            header(R.string.settings_look)
            item {
                // The stored values are system, light and dark, each labelled through the resource
                // map; any other stored theme leaves no chip selected.
                Choices(stringResource(R.string.settings_theme), listOf("system", "light", "dark"), theme,
                    label = { mapOf("system" to R.string.settings_theme_system, "light" to R.string.settings_theme_light, "dark" to R.string.settings_theme_dark)[it] }) { vm.setAppTheme(it) }
            }
            // The user's ad frequency multiplier, 1 to 5, is stored through the view model; a
            // value outside that range selects no chip.
            item { Choices(stringResource(R.string.settings_ad_frequency), (1..5).map { it.toString() }, adFrequency.toString()) { vm.setAdFrequencyMultiplier(it.toInt()) } }
            header(R.string.language_label)
            item { LanguageChips(AppLocale.get(context), context) }

            header(R.string.settings_admin)
            // The admin key is masked as a password and entered left to right.
            item { AppTextField(adminKey, { vm.setAdminServiceKey(it) }, label = stringResource(R.string.settings_admin_key), singleLine = true, isPassword = true, isLtr = true) }
            item { SecondaryButton(stringResource(R.string.settings_open_admin), onClick = onOpenAdmin) }

            header(R.string.settings_community_ad)
            item { SettingsAdEmailItem(vm, adForm)(this) }
            item { SettingsTitleField(vm, adForm.value) }
            item { SettingsBodyField(vm, adForm.value) }
            item {
                // The link field is locked while adState is LOADING.
                AppTextField(adForm.value.linkUrl, { vm.setAdLinkUrl(it) }, label = stringResource(R.string.ad_link_url_label),
                    singleLine = true, isLtr = true, enabled = adForm.value.adState != AdPostState.LOADING)
            }
            item { SettingsImageField(vm, imageLauncher, adForm.value) }
            item { VideoUploadItem(adForm, vm, videoLauncher) }
            item { AudioUploadItem(adForm, vm, audioLauncher) }
            item {
                val form = adForm.value
                when {
                    // Checks run in order. A background task with the upload notification id, or
                    // the form's UPLOADING state, shows uploading first; then ERROR shows its
                    // message, or empty text when that is null; then DONE. Any other state shows
                    // nothing.
                    !noMediaUploadRunning(bgTasks) || form.mediaUploadState == MediaUploadState.UPLOADING ->
                        Text(stringResource(R.string.settings_uploading), style = MaterialTheme.typography.bodySmall)
                    form.mediaUploadState == MediaUploadState.ERROR ->
                        Text(form.mediaUploadError.orEmpty(), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    form.mediaUploadState == MediaUploadState.DONE ->
                        Text(stringResource(R.string.settings_uploaded), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
                }
            }
            item { AdDisplayModeSection(vm, adForm) }
            item { AdSectionItem(adForm, vm, editingAd) }

            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.settings_my_ads), Modifier.weight(1f), fontWeight = FontWeight.Bold)
                    // The button's icon is chosen by RefreshOrProgress from the loading state, and
                    // a tap reloads the list.
                    IconButton({ vm.loadMyAds() }) { RefreshOrProgress(myAdsLoading) }
                }
            }
            // Each message shows for four seconds and is then cleared; keying the effect on msg
            // restarts the wait when the text changes.
            myAdsMsg?.let { msg -> item { Text(msg, style = MaterialTheme.typography.bodySmall); LaunchedEffect(msg) { kotlinx.coroutines.delay(4000); vm.clearMyAdsMsg() } } }
            // Sorted with UserAdIdDescending and keyed by id; an ad's stats are null when adStats
            // has no entry for it.
            items(myAds.sortedWith(UserAdIdDescending()), key = { it.id }) { ad ->
                AppCard {
                    // Content receives pendingDeleteAd, the same state the delete dialog below
                    // reads.
                    Content(adStats[ad.id], vm, ad, pendingDeleteAd)
                    TextButton({ vm.startEditAd(ad) }) { Text(stringResource(R.string.settings_edit_ad)) }
                }
            }

            header(R.string.log_section)
            item { with(SettingsLogButtonsItem(onOpenDiagnosticLog, confirmClearLog)) { ToLog() } }
            item { with(SettingsReportButtonItem(showReportSheet)) { ToReport() } }
        }
    }

    // Confirming calls deleteMyAd and closes the dialog at once, without waiting for a result.
    pendingDeleteAd.value?.let { ad ->
        AlertDialog(
            onDismissRequest = { pendingDeleteAd.value = null },
            title = { Text(ad.title) },
            text = { Text(stringResource(R.string.settings_delete_ad_q)) },
            confirmButton = { TextButton({ vm.deleteMyAd(ad); pendingDeleteAd.value = null }) { Text(stringResource(R.string.settings_delete)) } },
            dismissButton = { TextButton({ pendingDeleteAd.value = null }) { Text(stringResource(android.R.string.cancel)) } },
        )
    }
    // FileLog.clear runs only on this confirmation and closes the dialog right after.
    if (confirmClearLog.value) {
        AlertDialog(
            onDismissRequest = { confirmClearLog.value = false },
            text = { Text(stringResource(R.string.clear_log)) },
            confirmButton = { TextButton({ FileLog.clear(); confirmClearLog.value = false }) { Text(stringResource(android.R.string.ok)) } },
            dismissButton = { TextButton({ confirmClearLog.value = false }) { Text(stringResource(android.R.string.cancel)) } },
        )
    }
    // The sheet clears the flag itself through onDismiss, either when dismissed or after a
    // successful send.
    if (showReportSheet.value) ReportBottomSheet(onDismiss = { showReportSheet.value = false })
}

/**
 * Adds a bold title as its own lazy item; as an extension on LazyListScope it sits among the item
 * calls.
 */
private fun LazyListScope.header(title: Int) = item {
    Text(stringResource(title), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
}

/** A row of chips, one per value; [label] gives a value's string resource when it has one. */
@Composable
private fun Choices(title: String, values: List<String>, current: String, label: (String) -> Int? = { null }, onPick: (String) -> Unit) {
    // A chip is selected by string equality with current, so numeric settings are passed as
    // strings.
    Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.xxs)) {
        Text(title, style = MaterialTheme.typography.labelMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.xs)) {
            values.forEach { v ->
                FilterChip(selected = v == current, onClick = { onPick(v) }, label = { Text(label(v)?.let { stringResource(it) } ?: v) })
            }
        }
    }
}

/** One counter of an ad's stats: emoji, count and what it counts. */
@Composable
internal fun AdStatChip(label: String, value: Long, emoji: String) {
    // With emoji "*", value 12 and label "views", this shows "* 12 views".
    Text("$emoji $value $label", style = MaterialTheme.typography.labelSmall)
}

/** Stores [lang] and restarts the activity so its resources load in that language; nothing when it is already [current]. */
internal fun setLang(current: String, context: Context, lang: String) {
    // recreate needs an Activity; from any other context the language is stored but the screen
    // keeps its old strings until the activity is recreated.
    if (current == lang) return
    AppLocale.set(context, lang)
    (context as? Activity)?.recreate()
}

/** Shares the log file through the system share sheet. */
internal fun shareLog(context: Context) {
    // With no log path there is nothing to share, and the call returns quietly.
    val path = FileLog.path() ?: return
    // The authority must match a FileProvider declared as packageName plus ".fileprovider", or
    // getUriForFile throws.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", File(path))
    // The read grant lets the receiving app open the content URI, which is sent as text/plain.
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    context.startActivity(Intent.createChooser(send, context.getString(R.string.share_log)))
}
