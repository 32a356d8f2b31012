/*
 * Stores the chosen language code in private shared preferences, with Arabic as the default when
 * nothing is saved, and builds a context configured for that language; wrap also replaces the JVM
 * default locale on each call.
 */
package com.garsario.core

import android.content.Context
import android.content.res.Configuration

import java.util.Locale

/**
 * اختيار لغة التطبيق. الإنجليزية اختيارية — العربية هي الأساس (RTL).
 */
object AppLocale {
    private const val PREFS = "locale_prefs"
    private const val KEY = "lang"
    const val AR = "ar"
    const val EN = "en"

    fun get(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, AR) ?: AR

    fun set(context: Context, lang: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, lang).apply()
    }

    /**
     * Only AR counts as right-to-left, so EN or any other stored code gives false.
     */
    fun isRtl(context: Context): Boolean = get(context) == AR

    /** يُرجع سياقاً بإعدادات اللغة المختارة. */
    fun wrap(context: Context): Context {
        val locale = Locale(get(context))
        // This changes the process-wide default, which also affects code that formats using the
        // default locale.
        Locale.setDefault(locale)
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        return context.createConfigurationContext(config)
    }
}
