/*
 * Stores the chosen UI language code in shared preferences and applies it to contexts. setLanguage
 * records a code, and wrap reads it back to build a context whose resources and layout direction
 * follow it. With nothing saved, LANG_FA is used.
 */
package com.mellarex.SimTrade.util

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

object LocaleHelper {
    private const val PREFS_NAME = "simtrade_prefs"
    private const val KEY_LANG = "app_lang"
    const val LANG_EN = "en"
    const val LANG_FA = "fa"

    /**
     * Falls back to LANG_FA both when the key is absent and when getString yields null.
     */
    fun getLanguage(context: Context): String =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_LANG, LANG_FA) ?: LANG_FA

    /**
     * apply() writes asynchronously; contexts wrapped earlier keep their old locale until wrap
     * runs again.
     */
    fun setLanguage(context: Context, lang: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString(KEY_LANG, lang).apply()
    }

    // Wrap a base context so its resources resolve the saved locale.
    fun wrap(base: Context): Context {
        val code = getLanguage(base)
        val locale = Locale(code)
        // Also changes the process-wide default Locale, which affects any formatting that relies
        // on Locale.getDefault().
        Locale.setDefault(locale)
        val config = Configuration(base.resources.configuration)
        config.setLocale(locale)
        // Derived from the locale, so fa gives right-to-left layout and en left-to-right.
        config.setLayoutDirection(locale)
        return base.createConfigurationContext(config)
    }
}
