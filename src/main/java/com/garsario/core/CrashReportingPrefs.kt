/*
 * Keeps one crash-reporting on/off flag in private shared preferences; reading it before any write
 * returns true, so reporting starts enabled.
 */
package com.garsario.core

import android.content.Context

object CrashReportingPrefs {
    private const val PREFS_NAME = "crash_reporting"
    private const val KEY_ENABLED = "enabled"

    fun isEnabled(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getBoolean(KEY_ENABLED, true)
    }

    fun setEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_ENABLED, enabled)
            .apply()
    }
}
