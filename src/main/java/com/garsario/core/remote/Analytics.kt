/*
 * Sends fire-and-forget usage events: each public method names an event and passes an optional
 * operation or ad id to track. Track drops the event when the remote keys are blank. Otherwise, on
 * a background coroutine, it reads the analytics setting and posts one JSON row with the install
 * id and device details.
 */
package com.garsario.core.remote

import android.content.Context
import android.os.Build
import com.garsario.data.prefs.SettingsStore
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Anonymous usage analytics sent to Supabase. Fire-and-forget; when analytics are
 * disabled in settings it sends nothing. Records the event, the operation and basic
 * device info.
 */
class Analytics(
    context: Context,
    private val settings: SettingsStore,
    private val supabase: SupabaseClient,
) {
    /**
     * SupervisorJob keeps one failed send from cancelling the scope and the sends after it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Falls back to "?" when the package lookup throws or the version name is null.
     */
    private val appVersion: String =
        try { context.packageManager.getPackageInfo(context.packageName, 0).versionName } catch (_: Throwable) { null } ?: "?"

    fun appOpen() = track("app_open", null)
    fun opRun(op: String) = track("op_run", op)
    fun adShown(adId: String) = track("ad_shown", adId)
    fun adViewed(adId: String) = track("ad_viewed", adId)
    fun adClicked(adId: String) = track("ad_click", adId)
    fun adReported(adId: String) = track("ad_report", adId)

    private fun track(event: String, op: String?) {
        if (!RemoteKeys.configured) return
        scope.launch {
            runCatching {
                // The setting is checked for each event at send time, not once at startup.
                if (!settings.analyticsEnabled.first()) return@launch
                supabase.logEvent(buildJsonObject {
                    put("install_id", settings.installId())
                    put("event", event)
                    // The op key is left out entirely for app_open, whose op is null.
                    op?.let { put("op", it) }
                    put("device", "${Build.MANUFACTURER} ${Build.MODEL}")
                    put("os", "Android ${Build.VERSION.RELEASE}")
                    put("app_version", appVersion)
                    put("country", Locale.getDefault().country)
                })
            }
        }
    }
}
