package com.raldalor.dnsmonitor

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

object LocaleManager {
    private const val PREF_NAME = "locale_prefs"
    private const val KEY_LANGUAGE = "current_language"

    /**
     * The languages the strings ship in: values/ (English) and values-zh/.
     */
    fun getSupportedLanguages(): List<String> = listOf("en", "zh")

    fun getLanguageDisplayName(code: String): String = if (code == "zh") "中文" else "English"

    /**
     * Null while no language has been chosen.
     */
    fun getSavedLanguage(context: Context): String? {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        return prefs.getString(KEY_LANGUAGE, null)
    }

    fun setLanguage(context: Context, code: String) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        prefs.edit().putString(KEY_LANGUAGE, code).apply()
    }

    /**
     * Returns a context whose resources use the saved language, or the context unchanged while
     * none is saved.
     */
    fun wrapContext(context: Context): Context {
        val code = getSavedLanguage(context) ?: return context
        val config = Configuration(context.resources.configuration)
        config.setLocale(Locale(code))
        return context.createConfigurationContext(config)
    }
}
