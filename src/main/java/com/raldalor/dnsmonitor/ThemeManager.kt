/*
 * Saves the chosen color theme id in private shared preferences and maps it back to one entry of a
 * fixed option list. That entry's style is applied to an activity. Changing the theme raises a
 * volatile flag, and the consume methods read and clear such flags so callers can react to a theme
 * or language change.
 */
package com.raldalor.dnsmonitor

import android.app.Activity
import android.content.Context

object ThemeManager {
    private const val PREF_NAME = "theme_prefs"
    private const val KEY_THEME = "current_theme"
    /**
     * Volatile so a write from one thread is visible to readers on another; it stays true until
     * consumeThemeChanged clears it.
     */
    @Volatile
    var themeChanged: Boolean = false
    @Volatile
    var languageChanged: Boolean = false
    
    data class ThemeOption(
        val id: String,
        val displayName: String,
        val styleRes: Int,
        val primaryColor: String
    )
    
    val themes = listOf(
        ThemeOption("purple", "蓝紫", R.style.Theme_DNSMonitor_Purple, "#6200EE"),
        ThemeOption("pink", "粉色", R.style.Theme_DNSMonitor_Pink, "#E91E63"),
        ThemeOption("gray", "灰色", R.style.Theme_DNSMonitor_Gray, "#607D8B"),
        ThemeOption("white", "白色", R.style.Theme_DNSMonitor_White, "#FFFFFF"),
        ThemeOption("green", "绿色", R.style.Theme_DNSMonitor_Green, "#4CAF50"),
        ThemeOption("orange", "橙色", R.style.Theme_DNSMonitor_Orange, "#FF9800"),
        ThemeOption("red", "红色", R.style.Theme_DNSMonitor_Red, "#F44336"),
        ThemeOption("cyan", "青色", R.style.Theme_DNSMonitor_Cyan, "#00BCD4"),
        ThemeOption("black", "黑色", R.style.Theme_DNSMonitor_Black, "#212121")
    )
    
    fun getCurrentTheme(context: Context): ThemeOption {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val themeId = prefs.getString(KEY_THEME, "purple") ?: "purple"
        /**
         * A stored id that matches no option falls back to the first entry, purple.
         */
        return themes.find { it.id == themeId } ?: themes.first()
    }
    
    fun setTheme(context: Context, themeId: String) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // apply writes in the background, so the flag is raised before the write may reach disk.
        prefs.edit().putString(KEY_THEME, themeId).apply()
        themeChanged = true
    }
    
    /**
     * Android applies a theme only to views inflated after this call, so call it before
     * setContentView.
     */
    fun applyTheme(activity: Activity) {
        val theme = getCurrentTheme(activity)
        activity.setTheme(theme.styleRes)
    }
    
    /**
     * Returns the flag and resets it, so a second call returns false until setTheme runs again.
     */
    fun consumeThemeChanged(): Boolean {
        val result = themeChanged
        themeChanged = false
        return result
    }
    
    fun consumeLanguageChanged(): Boolean {
        val result = languageChanged
        languageChanged = false
        return result
    }
}
